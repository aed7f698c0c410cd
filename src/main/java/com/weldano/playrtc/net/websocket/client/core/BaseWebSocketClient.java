/*
 * Adapts WebSocketClient's handshake and close callbacks to the simpler abstract onOpen() and
 * onClose(code, reason), dropping the handshake object and the remote flag. send changes the
 * library's not-connected error into java.nio's NotYetConnectedException, so callers only need to
 * handle a standard exception type.
 */
package com.weldano.playrtc.net.websocket.client.core;

import java.net.URI;
import java.nio.channels.NotYetConnectedException;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.exceptions.WebsocketNotConnectedException;
import org.java_websocket.handshake.ServerHandshake;

/**
 * Thin WebSocket client base on org.java-websocket's WebSocketClient: connect() returns at once and
 * the callbacks run on the client's reader thread. A socket given to setSocket (e.g. an unconnected
 * SSLSocket) is connected to the URI's host and port.
 */
public abstract class BaseWebSocketClient extends WebSocketClient {

    public BaseWebSocketClient(URI uri) {
        super(uri);
    }

    public abstract void onOpen();

    public abstract void onClose(int code, String reason);

    @Override
    public void onOpen(ServerHandshake handshake) {
        // The handshake is discarded; subclasses cannot see response headers.
        onOpen();
    }

    @Override
    public void onClose(int code, String reason, boolean remote) {
        // Whether the close was started remotely is not passed on.
        onClose(code, reason);
    }

    /**
     * Throws NotYetConnectedException while the socket is not open.
     */
    @Override
    public void send(String text) {
        try {
            super.send(text);
        } catch (WebsocketNotConnectedException e) {
            // The original exception is not chained, so its message and stack are lost.
            throw new NotYetConnectedException();
        }
    }
}
