package org.ellenix.exceptions;

/**
 * A port number outside the range a transport accepts.
 */
public class InvalidPortNumberException extends VslException {

	private static final long serialVersionUID = 1L;

	public InvalidPortNumberException(String message) {
		super(message);
	}
}
