/*
 * Base checked exception of the model rule violations; SiteLocalModelRepository.setModel catches
 * it, along with the other validation failures, and rethrows it wrapped in a VslException.
 */
package org.ellenix.services.siteLocalModelRepository.exceptions;

/**
 * Base of the rule violations that ModelValidator reports.
 */
public class ModelValidationException extends Exception {

	private static final long serialVersionUID = 1L;

	public ModelValidationException() {
		super();
	}

	public ModelValidationException(String message) {
		super(message);
	}

	public ModelValidationException(Throwable cause) {
		super(cause);
	}

	public ModelValidationException(String message, Throwable cause) {
		super(message, cause);
	}

	/**
	 * The two flags go to Throwable unchanged and control suppressed exceptions and stack trace
	 * capture.
	 */
	public ModelValidationException(String message, Throwable cause, boolean enableSuppression,
			boolean writableStackTrace) {
		super(message, cause, enableSuppression, writableStackTrace);
	}
}
