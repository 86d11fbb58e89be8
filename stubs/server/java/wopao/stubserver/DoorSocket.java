// Backend stand-in: the unlock WebSocket that the shop door locks answer on (org.java_websocket server).
// The app connects to ws://127.0.0.1:<port>/websocket?imei=<lock imei> and sends the unlock command
// {"CmdKey":"0A","CmdContent":"0101",...}; when api/door/open left a command for that lock, the lock
// opens (the visit starts or ends) and answers "<imei>/0A/0101/00"; with no command waiting it stays shut
// and answers nothing. The closing command "0100" is answered "<imei>/0A/0100/00".
package wopao.stubserver;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import org.java_websocket.WebSocket;
import org.java_websocket.framing.CloseFrame;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

final class DoorSocket extends WebSocketServer {

    private final StubServer server;
    private final CountDownLatch started = new CountDownLatch(1);
    private volatile Exception startError;

    private DoorSocket(StubServer server) {
        super(new InetSocketAddress("127.0.0.1", 0));
        this.server = server;
        setReuseAddr(true);
        setDaemon(true);
    }

    /** Starts the WebSocket on a free port (getPort() tells which). */
    static DoorSocket start(StubServer server) throws Exception {
        DoorSocket socket = new DoorSocket(server);
        socket.start();
        if (!socket.started.await(10, TimeUnit.SECONDS) || socket.startError != null) {
            socket.shutdown();
            throw new IllegalStateException("unlock WebSocket did not start", socket.startError);
        }
        return socket;
    }

    void shutdown() {
        try {
            stop(1000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    @Override
    public void onStart() {
        started.countDown();
    }

    @Override
    public void onOpen(WebSocket conn, ClientHandshake handshake) {
        String resource = handshake.getResourceDescriptor();
        int q = resource.indexOf('?');
        Map<String, Object> query = new HashMap<>();
        Request.parseUrlEncoded(q < 0 ? null : resource.substring(q + 1), query);
        String path = q < 0 ? resource : resource.substring(0, q);
        String imei = (String) query.get("imei");
        boolean known;
        synchronized (server.state()) {
            known = imei != null && server.state().doorByImei(imei) != null;
        }
        if (!"/websocket".equals(path) || !known) {
            conn.close(CloseFrame.POLICY_VALIDATION, "unknown lock");
            return;
        }
        conn.setAttachment(imei);
    }

    @Override
    public void onMessage(WebSocket conn, String message) {
        String imei = conn.getAttachment();
        if (imei == null) {
            return;
        }
        JSONObject command;
        try {
            command = JSON.parseObject(message);
        } catch (RuntimeException e) {
            command = null;
        }
        if (command == null || !"0A".equals(command.getString("CmdKey"))) {
            return;
        }
        String content = command.getString("CmdContent");
        if ("0101".equals(content)) {
            boolean opened;
            synchronized (server.state()) {
                server.state().tick();
                opened = DoorApi.lockOpened(server.state(), imei);
            }
            if (opened) {
                conn.send(imei + "/0A/0101/00");
            } else {
                System.out.println("[stub-server] lock " + imei + ": no open command waiting, stays shut");
            }
        } else if ("0100".equals(content)) {
            conn.send(imei + "/0A/0100/00");
        }
    }

    @Override
    public void onClose(WebSocket conn, int code, String reason, boolean remote) {
    }

    @Override
    public void onError(WebSocket conn, Exception ex) {
        if (conn == null) {
            startError = ex;
            started.countDown();
        }
    }
}
