/*
 * Exception type derived from ModelValidationException with no state of its own. Its constructors
 * hand every argument straight to the superclass, so it can be caught by this name or by the
 * superclass.
 */
package org.ellenix.services.siteLocalModelRepository.exceptions;

public class IncompatibleElementTypeException extends ModelValidationException
{
	public IncompatibleElementTypeException()
	{
		super();
	}

	public IncompatibleElementTypeException(String message)
	{
		super(message);
	}

	public IncompatibleElementTypeException(Throwable cause)
	{
		super(cause);
	}

	public IncompatibleElementTypeException(String message, Throwable cause)
	{
		super(message, cause);
	}

	public IncompatibleElementTypeException(String message, Throwable cause, boolean enableSuppression, boolean writableStackTrace)
	{
		super(message, cause, enableSuppression, writableStackTrace);
	}
}
