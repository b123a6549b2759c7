package org.ellenix.exceptions;

/**
 * A node above the addressed one is locked by someone else.
 */
public class ParentLockedException extends VslException {

	private static final long serialVersionUID = 1L;

	public ParentLockedException(String message) {
		super(message);
	}
}
