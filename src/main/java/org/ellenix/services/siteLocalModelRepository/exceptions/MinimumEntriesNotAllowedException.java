/*
 * Exception type extending ModelValidationException that carries only what its superclass holds.
 * Every constructor passes its message, cause and suppression and stack-trace flags straight to
 * the matching super constructor.
 */
package org.ellenix.services.siteLocalModelRepository.exceptions;

public class MinimumEntriesNotAllowedException extends ModelValidationException
{
	public MinimumEntriesNotAllowedException()
	{
		super();
	}

	public MinimumEntriesNotAllowedException(String message)
	{
		super(message);
	}

	public MinimumEntriesNotAllowedException(Throwable cause)
	{
		super(cause);
	}

	public MinimumEntriesNotAllowedException(String message, Throwable cause)
	{
		super(message, cause);
	}

	public MinimumEntriesNotAllowedException(String message, Throwable cause, boolean enableSuppression, boolean writableStackTrace)
	{
		super(message, cause, enableSuppression, writableStackTrace);
	}
}
