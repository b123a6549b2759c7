package org.ellenix.exceptions;

/**
 * The addressed node does not exist.
 */
public class NodeNotExistingException extends VslException {

	private static final long serialVersionUID = 1L;

	public NodeNotExistingException(String message) {
		super(message);
	}
}
