package org.ellenix.exceptions;

/**
 * A node below the addressed one is locked by someone else.
 */
public class ChildLockedException extends VslException {

	private static final long serialVersionUID = 1L;

	public ChildLockedException(String message) {
		super(message);
	}
}
