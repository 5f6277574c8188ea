/*
 * Checked exception type whose four constructors only pass message and cause through to Exception,
 * adding no state of its own.
 */
package com.velvatia.mobiapp;

public class AlreadyHaveThisFaceException extends Exception {
	public AlreadyHaveThisFaceException() {
		super();
	}

	public AlreadyHaveThisFaceException(String message) {
		super(message);
	}

	public AlreadyHaveThisFaceException(String message, Throwable cause) {
		super(message, cause);
	}

	public AlreadyHaveThisFaceException(Throwable cause) {
		super(cause);
	}
}
