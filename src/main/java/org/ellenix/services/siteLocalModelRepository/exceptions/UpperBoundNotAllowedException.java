/*
 * ModelValidationException subtype with no added state; each constructor delegates directly to the
 * superclass with identical arguments. It serves only as a distinct type to throw and catch.
 */
package org.ellenix.services.siteLocalModelRepository.exceptions;

public class UpperBoundNotAllowedException extends ModelValidationException
{
	public UpperBoundNotAllowedException()
	{
		super();
	}

	public UpperBoundNotAllowedException(String message)
	{
		super(message);
	}

	public UpperBoundNotAllowedException(Throwable cause)
	{
		super(cause);
	}

	public UpperBoundNotAllowedException(String message, Throwable cause)
	{
		super(message, cause);
	}

	public UpperBoundNotAllowedException(String message, Throwable cause, boolean enableSuppression, boolean writableStackTrace)
	{
		super(message, cause, enableSuppression, writableStackTrace);
	}
}
