package org.ellenix.exceptions;

/**
 * No repository holds the requested model. Unchecked, and outside VslException.
 */
public class ModelNotFoundException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public ModelNotFoundException(String message) {
		super(message);
	}

	public ModelNotFoundException(String message, Throwable cause) {
		super(message, cause);
	}
}
