/*
 * Checked exception extending Exception that the repository's getModel can throw; the service's
 * read handler catches it and replies "error". Its constructors only forward arguments, and
 * serialVersionUID is fixed at 1L.
 */
package org.ellenix.services.siteLocalModelRepository.exceptions;

public class InvalidModelRepresentation extends Exception {

	private static final long serialVersionUID = 1L;

	public InvalidModelRepresentation() {
		super();
	}

	public InvalidModelRepresentation(String message) {
		super(message);
	}

	public InvalidModelRepresentation(Throwable cause) {
		super(cause);
	}

	public InvalidModelRepresentation(String message, Throwable cause) {
		super(message, cause);
	}

	public InvalidModelRepresentation(String message, Throwable cause, boolean enableSuppression,
			boolean writableStackTrace) {
		super(message, cause, enableSuppression, writableStackTrace);
	}
}
