/*
 * Signals a model validation failure under its own name. It adds no fields or logic: each
 * constructor passes its message, cause and suppression and stack-trace flags unchanged to
 * ModelValidationException.
 */
package org.ellenix.services.siteLocalModelRepository.exceptions;

public class ElementNotAllowedException extends ModelValidationException
{
	public ElementNotAllowedException()
	{
		super();
	}

	public ElementNotAllowedException(String message)
	{
		super(message);
	}

	public ElementNotAllowedException(Throwable cause)
	{
		super(cause);
	}

	public ElementNotAllowedException(String message, Throwable cause)
	{
		super(message, cause);
	}

	public ElementNotAllowedException(String message, Throwable cause,	boolean enableSuppression, boolean writableStackTrace)
	{
		super(message, cause, enableSuppression, writableStackTrace);
	}
}
