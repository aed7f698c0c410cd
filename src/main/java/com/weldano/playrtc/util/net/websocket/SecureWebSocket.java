/*
 * Wraps a WebSocket client in a TLS connection and reports its lifecycle to a single Listener. The
 * constructor builds the inner SocketClient and attaches an SSLSocket set up for HTTPS host name
 * checking; connect, send and close then delegate to that client. The client's callbacks write the
 * shared ready state and forward open, close and message events to whichever listener is set at
 * that moment, so isConnected reflects the last open or close the client reported.
 */
package com.weldano.playrtc.util.net.websocket;

import java.io.IOException;
import java.net.URI;
import java.nio.channels.NotYetConnectedException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;

import com.weldano.playrtc.net.websocket.client.core.BaseWebSocketClient;

/**
 * WebSocket connection over TLS (wss).
 */
public final class SecureWebSocket {

    /**
     * Written only by the client callbacks: onOpen sets CONNECTED and onClose sets CLOSED, while
     * the constructor starts at NEW.
     */
    public enum ReadyState {
        NEW, CONNECTED, CLOSED, ERROR
    }

    public interface Listener {
        void onOpen();
        void onClose(int code, String reason);
        void onMessage(String message);
        void onError(int code);
    }

    /**
     * Each check is delegated to the HttpsURLConnection default verifier looked up at call time,
     * so a later change to that default is picked up.
     */
    static final HostnameVerifier DEFAULT_HOSTNAME_VERIFIER = new HostnameVerifier() {
        @Override
        public final boolean verify(String hostname, SSLSession session) {
            return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
        }
    };

    private Listener listener;
    private ReadyState state;
    private SocketClient socket;

    /**
     * The SocketClient is created before the TLS socket so that setSocket can attach the socket
     * before any connect call.
     */
    public SecureWebSocket(final URI uri, Listener listener) {
        this.listener = listener;
        state = ReadyState.NEW;
        socket = new SocketClient(uri);

        try {
            SSLContext ssl = SSLContext.getInstance("TLS");
            // Default trust managers: server certificates are checked against the platform trust store.
            ssl.init(null, null, null);
            SSLSocket sslSocket = (SSLSocket) ssl.getSocketFactory().createSocket();
            SSLParameters params = sslSocket.getSSLParameters();
            // With HTTPS endpoint identification, the TLS handshake also fails when the server
            // certificate does not match the host name, not only when its chain is untrusted.
            params.setEndpointIdentificationAlgorithm("HTTPS");
            sslSocket.setSSLParameters(params);
            socket.setSocket(sslSocket);
        } catch (KeyManagementException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }


    /**
     * Clears the listener.
     */
    public final void clearListener() {
        // After this, the open, close and message callbacks find a null listener and skip
        // notification.
        listener = null;
    }

    public final void send(String message) {
        socket.sendIfOpen(message);
    }

    public final boolean isConnected() {
        // True only between an onOpen and the next onClose; calling connect does not change the
        // state by itself.
        return state == ReadyState.CONNECTED;
    }

    public final void close() {
        socket.close();
    }

    public final void connect() {
        // Once the client is closing or closed, connect does nothing, so this instance cannot be
        // reopened this way.
        if (!socket.isClosing() && !socket.isClosed()) {
            socket.connect();
        }
    }

    private final class SocketClient extends BaseWebSocketClient {

        // Never set to true, so errors are not forwarded to the listener.
        private boolean reportErrors = false;

        public SocketClient(URI uri) {
            super(uri);
        }

        @Override
        public final void onClose(int code, String reason) {
            SecureWebSocket.this.state = ReadyState.CLOSED;
            // The listener field is read once into a local, so a clearListener call between the
            // null check and the call cannot lead to a null dereference.
            Listener listener = SecureWebSocket.this.listener;
            if (listener != null) listener.onClose(code, reason);
        }

        @Override
        public final void onError(Exception e) {
            if (reportErrors) {
                SecureWebSocket.this.listener.onError(e.hashCode());
            }
        }

        @Override
        public final void onMessage(String message) {
            // Null messages, and messages after clearListener, are dropped.
            Listener listener = SecureWebSocket.this.listener;
            if (message == null || listener == null) {
                return;
            }
            listener.onMessage(message);
        }

        @Override
        public final void onOpen() {
            SecureWebSocket.this.state = ReadyState.CONNECTED;
            Listener listener = SecureWebSocket.this.listener;
            if (listener != null) listener.onOpen();
        }

        public final void sendIfOpen(String message) {
            // Messages are dropped without notice once the client is closing or closed; a send
            // before the handshake completes throws NotYetConnectedException, which reaches the
            // listener as onError with the exception's hash code as the code.
            if (!isClosing() && !isClosed()) {
                try {
                    super.send(message);
                } catch (NotYetConnectedException e) {
                    SecureWebSocket.this.listener.onError(e.hashCode());
                }
            }
        }

        @Override
        public final void close() {
            reportErrors = false;
            // Skipping super.close while a close is already in progress lets close be called more
            // than once.
            if (!isClosing()) {
                super.close();
            }
        }
    }
}
