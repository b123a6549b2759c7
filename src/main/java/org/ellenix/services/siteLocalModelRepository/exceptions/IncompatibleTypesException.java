/*
 * Another ModelValidationException subtype that carries nothing beyond its superclass. Its five
 * constructors forward message, cause and the suppression and writable-stack-trace flags without
 * change.
 */
package org.ellenix.services.siteLocalModelRepository.exceptions;

public class IncompatibleTypesException extends ModelValidationException
{
	public IncompatibleTypesException()
	{
		super();
	}

	public IncompatibleTypesException(String message)
	{
		super(message);
	}

	public IncompatibleTypesException(Throwable cause)
	{
		super(cause);
	}

	public IncompatibleTypesException(String message, Throwable cause)
	{
		super(message, cause);
	}

	public IncompatibleTypesException(String message, Throwable cause, boolean enableSuppression, boolean writableStackTrace)
	{
		super(message, cause, enableSuppression, writableStackTrace);
	}
}
