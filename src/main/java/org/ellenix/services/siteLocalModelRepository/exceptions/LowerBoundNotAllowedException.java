/*
 * Subclass of ModelValidationException that adds no behavior. Its constructors forward the
 * message, cause and flags unchanged, so it differs from its siblings only in its type for catch
 * clauses.
 */
package org.ellenix.services.siteLocalModelRepository.exceptions;

public class LowerBoundNotAllowedException extends ModelValidationException
{
	public LowerBoundNotAllowedException()
	{
		super();
	}

	public LowerBoundNotAllowedException(String message)
	{
		super(message);
	}

	public LowerBoundNotAllowedException(Throwable cause)
	{
		super(cause);
	}

	public LowerBoundNotAllowedException(String message, Throwable cause)
	{
		super(message, cause);
	}

	public LowerBoundNotAllowedException(String message, Throwable cause, boolean enableSuppression, boolean writableStackTrace)
	{
		super(message, cause, enableSuppression, writableStackTrace);
	}
}
