package org.ellenix.exceptions;

/**
 * The node to create exists already.
 */
public class NodeAlreadyExistingException extends VslException {

	private static final long serialVersionUID = 1L;

	public NodeAlreadyExistingException(String message) {
		super(message);
	}
}
