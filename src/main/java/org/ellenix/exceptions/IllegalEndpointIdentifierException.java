package org.ellenix.exceptions;

/**
 * An endpoint identifier lacks the interface or port a transport needs.
 */
public class IllegalEndpointIdentifierException extends IllegalArgumentException {

	private static final long serialVersionUID = 1L;

	public IllegalEndpointIdentifierException(String message) {
		super(message);
	}
}
