/*
 * Unchecked application exception offering the four standard constructor forms: none, message,
 * cause, or both.
 */
package com.welretro.mistingapp;

public class MistingAppException extends RuntimeException {

	public MistingAppException() {
	}

	public MistingAppException(String message) {
		super(message);
	}

	public MistingAppException(Throwable throwable) {
		super(throwable);
	}

	public MistingAppException(String message, Throwable throwable) {
		super(message, throwable);
	}
}
