// Backend stand-in for the app's server: the HTTP API (com.sun.net.httpserver) and the unlock WebSocket
// (org.java_websocket) on 127.0.0.1, over an in-memory state loaded from stubs/server/data/seed.json.
// Tests start it in-process (StubServer.start(0)); the public methods are the test-facing API.
package wopao.stubserver;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class StubServer {

    /** The areas of endpoints, one line each. */
    private static List<Api> areas() {
        return Arrays.asList(
                new AccountApi(),
                new ShopApi(),
                new OrderApi(),
                new PayApi(),
                new DoorApi(),
                new LedgerApi(),
                new SportApi(),
                new SocialApi(),
                new ContentApi(),
                new StaticApi());
    }

    private final State state = new State(data("seed.json"));
    private final Router router = new Router();
    private HttpServer http;
    private ExecutorService executor;
    private DoorSocket socket;

    private StubServer() {
        for (Api area : areas()) {
            area.register(router);
        }
    }

    // ---------------------------------------------------------------- test-facing API

    /** Starts the server on 127.0.0.1:port (0 = a free port) and the unlock WebSocket on a free port. */
    public static StubServer start(int port) {
        StubServer server = new StubServer();
        try {
            server.startHttp(port);
            server.socket = DoorSocket.start(server);
        } catch (Exception e) {
            server.stop();
            throw new IllegalStateException("stub server did not start", e);
        }
        return server;
    }

    /** http://127.0.0.1:&lt;port&gt;/ (with the trailing slash, as AppUrls.apiBaseUrl and webBaseUrl take it). */
    public String baseUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/";
    }

    /** ws://127.0.0.1:&lt;socket port&gt;/websocket?imei=%s (for AppUrls.socketUrl). */
    public String socketUrlFormat() {
        return "ws://127.0.0.1:" + socket.getPort() + "/websocket?imei=%s";
    }

    /** Back to the seed: members, codes, sessions, device states, orders, logs as seed.json gives them. */
    public void reset() {
        synchronized (state) {
            state.reset();
        }
    }

    /** The last SMS code sent to the mobile (also printed to System.out), or null. */
    public String lastSmsCode(String mobile) {
        synchronized (state) {
            State.Code code = state.smsCodes.get(mobile);
            return code == null ? null : code.code;
        }
    }

    /** The answer of the captcha shown for a cookie (a Cookie header or its "wopao_captcha=..." pair), or null. */
    public String captchaAnswer(String cookie) {
        String id = Request.cookies(cookie).get(AccountApi.CAPTCHA_COOKIE);
        synchronized (state) {
            State.Code code = state.captchas.get(id);
            return code == null ? null : code.code;
        }
    }

    /**
     * Logs the member of this mobile in as a login does (a new token; earlier ones stop working) and
     * returns the UserInfo JSON the app keeps ({"user","token","bind","member"}). Null for an unknown mobile.
     */
    public JSONObject loginAs(String mobile) {
        synchronized (state) {
            Member member = state.memberByUsername(mobile);
            if (member == null) {
                return null;
            }
            state.login(member);
            return Views.userInfo(state, member);
        }
    }

    /** Drops the session of this mobile's member: its signed requests get success 2. */
    public void expireSession(String mobile) {
        synchronized (state) {
            Member member = state.memberByUsername(mobile);
            if (member != null) {
                member.token = null;
            }
        }
    }

    /** A device shows this QR to log a member in on it (type 0); valid 5 minutes, once. */
    public String deviceLoginQr(int deviceId) {
        synchronized (state) {
            if (!state.devices.containsKey(deviceId)) {
                throw new IllegalArgumentException("no device " + deviceId);
            }
            String requestId = State.randomHex(8);
            state.deviceLogins.put(requestId, new State.DeviceLogin(deviceId, state.now() + State.DEVICE_LOGIN_VALID_MS));
            return QrCodes.payload("0", requestId);
        }
    }

    /** The QR text of a shop door: type "1" to go in, "2" to go out; value = the door id of seed.json. */
    public String doorQr(int doorId, boolean enter) {
        return QrCodes.payload(enter ? "1" : "2", String.valueOf(doorId));
    }

    /** An order as order/detail renders it, or null. */
    public JSONObject order(int orderId) {
        synchronized (state) {
            Order order = state.orders.get(orderId);
            return order == null ? null : Views.order(state, order);
        }
    }

    /** A device as device/detail renders it to no one in particular (status, running_by_*, reserve_time), or null. */
    public JSONObject device(int deviceId) {
        synchronized (state) {
            Device device = state.devices.get(deviceId);
            return device == null ? null : Views.device(state, device, null);
        }
    }

    /** The door lock log (api/door/locker/log/add/) rows, oldest first. */
    public JSONArray lockLog() {
        synchronized (state) {
            return JSON.parseArray(JSON.toJSONString(state.lockLogs));
        }
    }

    /** Moves the server's business clock forward (reservation timeouts, durations, fees); signatures keep the real clock. */
    public void advanceTime(long millis) {
        synchronized (state) {
            state.advance(millis);
        }
    }

    /** From now on (until reset) api/version/app/ offers this latest version; content.json holds the seed one. */
    public void publishVersion(String version, String title, String content) {
        synchronized (state) {
            JSONObject latest = ContentApi.content(state).version;
            latest.put("version", version);
            latest.put("title", title);
            latest.put("content", content);
        }
    }

    /** The terminal visit logs (api/visit/) stored, oldest first, each with the member_id that signed it. */
    public JSONArray visitLogs() {
        synchronized (state) {
            return JSON.parseArray(JSON.toJSONString(ContentApi.content(state).visitLogs));
        }
    }

    // ---------------------------------------------------------------- for the areas

    State state() {
        return state;
    }

    /** A file of stubs/server/data (the working folder is the project's), parsed. */
    static JSONObject data(String name) {
        try {
            return JSON.parseObject(new String(Files.readAllBytes(Paths.get("stubs/server/data", name)), StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private void startHttp(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        executor = Executors.newCachedThreadPool(runnable -> {
            Thread thread = new Thread(runnable, "stub-server-http");
            thread.setDaemon(true);
            return thread;
        });
        http.setExecutor(executor);
        http.createContext("/", this::serve);
        http.start();
    }

    private void stop() {
        if (socket != null) {
            socket.shutdown();
        }
        if (http != null) {
            http.stop(0);
        }
        if (executor != null) {
            executor.shutdownNow();
        }
    }

    private void serve(HttpExchange exchange) throws IOException {
        Reply reply;
        try {
            Request req = Request.read(this, exchange);
            synchronized (state) {
                state.tick();
                reply = router.dispatch(req);
            }
        } catch (Exception e) {
            e.printStackTrace();
            reply = Reply.serverError(e);
        }
        exchange.getResponseHeaders().set("Content-Type", reply.contentType);
        for (Map.Entry<String, String> header : reply.headers.entrySet()) {
            exchange.getResponseHeaders().add(header.getKey(), header.getValue());
        }
        exchange.sendResponseHeaders(reply.status, reply.body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(reply.body);
        }
    }
}
