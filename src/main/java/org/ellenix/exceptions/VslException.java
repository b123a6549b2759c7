/*
 * Root checked exception for the middleware's failures, holding a message and, through the second
 * constructor, its cause.
 */
package org.ellenix.exceptions;

/**
 * Base of the middleware's checked exceptions.
 */
public class VslException extends Exception {

	private static final long serialVersionUID = 1L;

	public VslException(String message) {
		super(message);
	}

	public VslException(String message, Throwable cause) {
		super(message, cause);
	}
}
