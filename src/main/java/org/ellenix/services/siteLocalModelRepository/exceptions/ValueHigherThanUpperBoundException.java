/*
 * Exception type under ModelValidationException that keeps nothing beyond what the superclass
 * stores. Its five constructors pass message, cause and the suppression and stack-trace flags to
 * super without change.
 */
package org.ellenix.services.siteLocalModelRepository.exceptions;

public class ValueHigherThanUpperBoundException extends ModelValidationException {

	public ValueHigherThanUpperBoundException() {
		super();
	}

	public ValueHigherThanUpperBoundException(String message) {
		super(message);
	}

	public ValueHigherThanUpperBoundException(Throwable cause) {
		super(cause);
	}

	public ValueHigherThanUpperBoundException(String message, Throwable cause) {
		super(message, cause);
	}

	public ValueHigherThanUpperBoundException(String message, Throwable cause, boolean enableSuppression,
			boolean writableStackTrace) {
		super(message, cause, enableSuppression, writableStackTrace);
	}
}
