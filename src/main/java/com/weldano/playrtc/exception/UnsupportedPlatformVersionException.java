/*
 * Checked exception that only forwards an optional message and cause to Exception through its four
 * constructors, with no extra state.
 */
package com.weldano.playrtc.exception;

public class UnsupportedPlatformVersionException extends Exception{
	public UnsupportedPlatformVersionException() {
	}

	public UnsupportedPlatformVersionException(String message) {
		super(message);
	}

	public UnsupportedPlatformVersionException(String message, Throwable cause) {
		super(message, cause);
	}

	public UnsupportedPlatformVersionException(Throwable cause) {
		super(cause);
	}
}
