package org.ellenix.exceptions;

/**
 * The node is locked by someone else.
 */
public class NodeLockedException extends VslException {

	private static final long serialVersionUID = 1L;

	public NodeLockedException(String message) {
		super(message);
	}
}
