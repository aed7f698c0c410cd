/*
 * Checked exception whose four constructors pass a message and cause straight to Exception; it
 * adds no fields or behavior of its own.
 */
package com.weldano.playrtc.exception;

public class RequiredConfigMissingException extends Exception {

    public RequiredConfigMissingException() {
    }

    public RequiredConfigMissingException(String message) {
        super(message);
    }

    public RequiredConfigMissingException(String message, Throwable cause) {
        super(message, cause);
    }

    public RequiredConfigMissingException(Throwable cause) {
        super(cause);
    }
}
