package com.midedex.app;

import java.net.URI;
import java.util.concurrent.TimeUnit;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;

/**
 * P2P 信令用的 WebSocket 客户端（交给 Java-WebSocket 库）。
 * 只收发文本；连接断开时回调 onClosed。
 */
final class WsClient {
    interface Listener {
        void onText(String text);
        void onClosed();
    }

    private final WebSocketClient client;

    private WsClient(WebSocketClient client) { this.client = client; }

    /** 阻塞直到连上；超时或失败抛异常。 */
    static WsClient connect(String url, final Listener l, int timeoutMs) throws Exception {
        WebSocketClient c = new WebSocketClient(new URI(url)) {
            private volatile boolean opened;
            @Override public void onOpen(ServerHandshake handshake) { opened = true; }
            @Override public void onMessage(String message) { l.onText(message); }
            // A connection that never opened is reported by connect() throwing, not by onClosed.
            @Override public void onClose(int code, String reason, boolean remote) { if (opened) l.onClosed(); }
            @Override public void onError(Exception ex) {}
        };
        if (!c.connectBlocking(timeoutMs, TimeUnit.MILLISECONDS)) {
            c.close();
            throw new Exception("信令连接失败");  // url carries the token, keep it out of logs
        }
        return new WsClient(c);
    }

    void sendText(String text) { client.send(text); }

    void close() { client.close(); }
}
