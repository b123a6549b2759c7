package org.ellenix.exceptions;

/**
 * Data that an operation needs is missing or unreadable.
 */
public class RequiredDataMissingException extends VslException {

	private static final long serialVersionUID = 1L;

	public RequiredDataMissingException(String message) {
		super(message);
	}
}
