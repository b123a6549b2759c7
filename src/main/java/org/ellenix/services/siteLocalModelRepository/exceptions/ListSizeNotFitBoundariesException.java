/*
 * Exception type under ModelValidationException that holds no extra state. Each of its
 * constructors mirrors one superclass constructor and passes its arguments through untouched, so
 * catching the superclass also catches it.
 */
package org.ellenix.services.siteLocalModelRepository.exceptions;

public class ListSizeNotFitBoundariesException extends ModelValidationException
{
	public ListSizeNotFitBoundariesException()
	{
		super();
	}

	public ListSizeNotFitBoundariesException(String message)
	{
		super(message);
	}

	public ListSizeNotFitBoundariesException(Throwable cause)
	{
		super(cause);
	}

	public ListSizeNotFitBoundariesException(String message, Throwable cause)
	{
		super(message, cause);
	}

	public ListSizeNotFitBoundariesException(String message, Throwable cause, boolean enableSuppression, boolean writableStackTrace)
	{
		super(message, cause, enableSuppression, writableStackTrace);
	}
}
