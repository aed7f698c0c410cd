package com.weldano.playrtc.net.websocket.http.exceptions;

/**
 * A frame payload that cannot be decoded; closeCode is the WebSocket close code (1007).
 */
public class InvalidPayloadException extends Exception {
    private final int closeCode;

    public InvalidPayloadException(int closeCode, Throwable cause) {
        super(cause);
        this.closeCode = closeCode;
    }

    public int getCloseCode() {
        return closeCode;
    }
}
