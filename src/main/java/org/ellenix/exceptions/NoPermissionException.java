package org.ellenix.exceptions;

/**
 * The caller lacks the access right the operation needs.
 */
public class NoPermissionException extends VslException {

	private static final long serialVersionUID = 1L;

	public NoPermissionException(String message) {
		super(message);
	}
}
