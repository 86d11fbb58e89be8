// Backend stand-in for the app's server: the HTTP API (com.sun.net.httpserver) and the unlock WebSocket
// (org.java_websocket) on 127.0.0.1, over an in-memory state loaded from stubs/server/data/seed.json.
// Tests start it in-process (StubServer.start(0)); the start command runs main(). The public methods
// are the test-facing API.
package wopao.stubserver;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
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

    private final State state;
    private final Router router = new Router();
    private final List<MemberDecorator> memberDecorators = new ArrayList<>();
    private HttpServer http;
    private ExecutorService executor;
    private DoorSocket socket;

    private StubServer(JSONObject seed) {
        state = new State(seed);
        for (Api area : areas()) {
            area.register(this, router);
        }
    }

    // ---------------------------------------------------------------- test-facing API

    /** Starts the server on 127.0.0.1:port (0 = a free port) and the WebSocket on a free port. */
    public static StubServer start(int port) {
        return start(port, 0);
    }

    /** Starts the server on 127.0.0.1:port and the unlock WebSocket on 127.0.0.1:socketPort (0 = free ports). */
    public static StubServer start(int port, int socketPort) {
        StubServer server = new StubServer(loadSeed());
        try {
            server.startHttp(port);
            server.socket = DoorSocket.start(server, socketPort);
        } catch (Exception e) {
            server.stop();
            throw new IllegalStateException("stub server did not start", e);
        }
        return server;
    }

    public int port() {
        return http.getAddress().getPort();
    }

    /** http://127.0.0.1:&lt;port&gt;/ (with the trailing slash, as AppUrls.apiBaseUrl and webBaseUrl take it). */
    public String baseUrl() {
        return "http://127.0.0.1:" + port() + "/";
    }

    public int socketPort() {
        return socket.boundPort();
    }

    /** ws://127.0.0.1:&lt;socketPort&gt;/websocket?imei=%s (for AppUrls.socketUrl). */
    public String socketUrlFormat() {
        return "ws://127.0.0.1:" + socketPort() + "/websocket?imei=%s";
    }

    public void stop() {
        if (socket != null) {
            socket.shutdown();
            socket = null;
        }
        if (http != null) {
            http.stop(0);
            http = null;
        }
        if (executor != null) {
            executor.shutdownNow();
            executor = null;
        }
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

    /**
     * The answer of the captcha shown for a cookie: a Cookie header ("wopao_captcha=...; ..."), a
     * "name=value" pair or the bare value. Null when that cookie has no captcha.
     */
    public String captchaAnswer(String cookie) {
        if (cookie == null) {
            return null;
        }
        String id = cookie.trim();
        for (String part : cookie.split(";")) {
            part = part.trim();
            if (part.startsWith(AccountApi.CAPTCHA_COOKIE + "=")) {
                id = part.substring(AccountApi.CAPTCHA_COOKIE.length() + 1);
            }
        }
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
            return Views.userInfo(this, member, true);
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
            state.deviceLogins.put(requestId, new State.DeviceLogin(requestId, deviceId,
                    state.now() + State.DEVICE_LOGIN_VALID_MS));
            return QrCodes.payload("0", requestId);
        }
    }

    /** The QR text of a door (types 1 in / 2 out); same as QrCodes.door. */
    public String doorQr(int doorId, boolean enter) {
        return QrCodes.door(doorId, enter);
    }

    /**
     * The payment provider's "paid" notification for the latest payment the app created for this order
     * (api/pay/create/wxpay/ or alipay/). False when there is none or the order is already paid.
     */
    public boolean confirmPayment(int orderId) {
        synchronized (state) {
            State.Payment latest = null;
            for (State.Payment payment : state.payments.values()) {
                if (payment.orderId == orderId) {
                    latest = payment;
                }
            }
            return state.confirmPayment(latest);
        }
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
            ContentApi.ContentState latest = ContentApi.content(state);
            latest.version = version;
            latest.versionTitle = title;
            latest.versionContent = content;
        }
    }

    /** The terminal visit logs (api/visit/) stored, oldest first, each with the member_id that signed it. */
    public JSONArray visitLogs() {
        synchronized (state) {
            return JSON.parseArray(JSON.toJSONString(ContentApi.content(state).visitLogs));
        }
    }

    /** Runs the server: java wopao.stubserver.StubServer [port [socketPort]]; prints its base URL. */
    public static void main(String[] args) throws InterruptedException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 0;
        int socketPort = args.length > 1 ? Integer.parseInt(args[1]) : 0;
        StubServer server = start(port, socketPort);
        System.out.println(server.baseUrl());
        System.out.println(server.socketUrlFormat());
        System.out.flush();
        Thread.currentThread().join();
    }

    // ---------------------------------------------------------------- for the areas

    State state() {
        return state;
    }

    void addMemberDecorator(MemberDecorator decorator) {
        memberDecorators.add(decorator);
    }

    List<MemberDecorator> memberDecorators() {
        return memberDecorators;
    }

    /** A file of stubs/server/data (system property wopao.stub.data names another folder). */
    static File dataFile(String name) {
        String configured = System.getProperty("wopao.stub.data");
        if (configured != null) {
            return new File(configured, name);
        }
        List<File> starts = new ArrayList<>();
        starts.add(new File(System.getProperty("user.dir")).getAbsoluteFile());
        try {
            starts.add(new File(StubServer.class.getProtectionDomain().getCodeSource().getLocation().toURI()));
        } catch (URISyntaxException | RuntimeException e) {
            // only the working folder is searched then
        }
        for (File start : starts) {
            for (File dir = start; dir != null; dir = dir.getParentFile()) {
                File candidate = new File(dir, "stubs/server/data/" + name);
                if (candidate.isFile()) {
                    return candidate;
                }
            }
        }
        throw new IllegalStateException("stubs/server/data/" + name + " not found; set -Dwopao.stub.data=<folder>");
    }

    private static JSONObject loadSeed() {
        try {
            return JSON.parseObject(new String(Files.readAllBytes(dataFile("seed.json").toPath()), StandardCharsets.UTF_8));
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
            reply = Reply.bytes("text/plain;charset=UTF-8", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
            exchange.sendResponseHeaders(500, reply.body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(reply.body);
            }
            return;
        }
        exchange.getResponseHeaders().set("Content-Type", reply.contentType);
        for (Map.Entry<String, String> header : reply.headers.entrySet()) {
            exchange.getResponseHeaders().add(header.getKey(), header.getValue());
        }
        boolean head = "HEAD".equalsIgnoreCase(exchange.getRequestMethod());
        exchange.sendResponseHeaders(reply.status, head ? -1 : reply.body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            if (!head) {
                out.write(reply.body);
            }
        }
    }
}
