/*
 * Checked exception that adds nothing to Exception; its four constructors forward any message and
 * cause to the matching superclass constructor.
 */
package com.weldano.playrtc.exception;

public class RequiredParameterMissingException extends Exception {

    public RequiredParameterMissingException() {
    }

    public RequiredParameterMissingException(String message) {
        super(message);
    }

    public RequiredParameterMissingException(String message, Throwable cause) {
        super(message, cause);
    }

    public RequiredParameterMissingException(Throwable cause) {
        super(cause);
    }
}
