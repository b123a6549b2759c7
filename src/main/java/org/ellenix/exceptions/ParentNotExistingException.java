package org.ellenix.exceptions;

/**
 * The parent of a node to create does not exist.
 */
public class ParentNotExistingException extends VslException {

	private static final long serialVersionUID = 1L;

	public ParentNotExistingException(String message) {
		super(message);
	}
}
