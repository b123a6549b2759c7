/*
 * Subclass of ModelValidationException whose constructors only forward their arguments to the
 * superclass. It adds no fields, so it is told apart from its siblings only by its type in catch
 * clauses.
 */
package org.ellenix.services.siteLocalModelRepository.exceptions;

public class ValueLessThanLowerBoundException extends ModelValidationException {

	public ValueLessThanLowerBoundException() {
		super();
	}

	public ValueLessThanLowerBoundException(String message) {
		super(message);
	}

	public ValueLessThanLowerBoundException(Throwable cause) {
		super(cause);
	}

	public ValueLessThanLowerBoundException(String message, Throwable cause) {
		super(message, cause);
	}

	public ValueLessThanLowerBoundException(String message, Throwable cause, boolean enableSuppression,
			boolean writableStackTrace) {
		super(message, cause, enableSuppression, writableStackTrace);
	}
}
