/*
 * Keeps one app-wide set of WebSocket connections. connect opens a socket to AppUrls.socketUrl
 * filled with an IMEI and forwards its text, connect, error and disconnect events to a
 * SocketEventListener, and disconnectAll closes every stored socket and empties the list. The
 * single instance comes from getInstance, so all callers share one connection list.
 */
package cm.hetao.wopao.helper;

import cm.hetao.wopao.AppUrls;
import com.neovisionaries.ws.client.WebSocket;
import com.neovisionaries.ws.client.WebSocketAdapter;
import com.neovisionaries.ws.client.WebSocketException;
import com.neovisionaries.ws.client.WebSocketFactory;
import com.neovisionaries.ws.client.WebSocketFrame;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * WebSocket管理
 */
public class WebSocketManager {

    private static WebSocketManager instance;
    /**
     * Grows with each connect call, including repeat calls for the same IMEI, until disconnectAll
     * clears it.
     */
    private List<WebSocket> connections = new ArrayList<>();

    private WebSocketManager() {

    }

    public static WebSocketManager getInstance() {
        // Double-checked locking: the lock is only taken while no instance exists yet.
        if (instance == null) {
            synchronized (WebSocketManager.class) {
                if (instance == null) {
                    instance = new WebSocketManager();
                }
            }
        }
        return instance;
    }

    public void connect(String imei, SocketEventListener listener) {
        WebSocket webSocket = null;
        try {
            String url = String.format(AppUrls.socketUrl, imei);
            // 10000 ms connect timeout and at most 5 queued frames; a close without a close frame
            // is treated as an error.
            webSocket = new WebSocketFactory().createSocket(url,10000).setFrameQueueSize(5).setMissingCloseFrameAllowed(false).addListener(new WebSocketAdapter() {
                @Override
                public void onTextMessage(WebSocket websocket, String text) {
                    listener.onTextMessage(websocket, text);
                }

                @Override
                public void onConnected(WebSocket websocket, Map<String, List<String>> headers){
                    // onConnected reaches the listener as onHeadersReceived, carrying the
                    // handshake response headers.
                    listener.onHeadersReceived(websocket, headers);
                }

                @Override
                public void onConnectError(WebSocket websocket, WebSocketException cause){
                    listener.onError(websocket, cause);
                }

                @Override
                public void onDisconnected(WebSocket websocket, WebSocketFrame serverCloseFrame, WebSocketFrame clientCloseFrame, boolean closedByServer){
                    listener.onDisconnected(websocket, serverCloseFrame, clientCloseFrame, closedByServer);
                }
            }).connectAsynchronously();
            // connectAsynchronously returns at once, so the socket is stored before the handshake
            // ends and later failures arrive through onConnectError.
            connections.add(webSocket);
        } catch (Exception ex) {
            ex.printStackTrace();
            // If createSocket itself throws, webSocket is still null here, so the listener can
            // receive a null socket.
            listener.onError(webSocket, ex);
        }
    }

    public void disconnectAll() {
        for (WebSocket item : connections) {
            if (item != null) {
                item.disconnect();
            }
        }
        connections.clear();
    }

    public interface SocketEventListener {
        void onTextMessage(WebSocket websocket, String text);
        void onHeadersReceived(WebSocket websocket, Map<String, List<String>> headers);
        void onError(WebSocket websocket, Exception exception);
        void onDisconnected(WebSocket websocket, WebSocketFrame serverCloseFrame, WebSocketFrame clientCloseFrame, boolean closedByServer);
    }
}
