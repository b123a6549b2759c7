/*
 * Checked exception extending Exception directly, so it sits outside the ModelValidationException
 * family. The repository's getModel can throw it, and the service's read handler turns it into the
 * reply "error".
 */
package org.ellenix.services.siteLocalModelRepository.exceptions;

public class IncompatibleModelVersionsException extends Exception
{
	public IncompatibleModelVersionsException()
	{
		super();
	}

	public IncompatibleModelVersionsException(String message)
	{
		super(message);
	}

	public IncompatibleModelVersionsException(Throwable cause)
	{
		super(cause);
	}

	public IncompatibleModelVersionsException(String message, Throwable cause)
	{
		super(message, cause);
	}

	public IncompatibleModelVersionsException(String message, Throwable cause, boolean enableSuppression, boolean writableStackTrace)
	{
		super(message, cause, enableSuppression, writableStackTrace);
	}
}
