/*
 * Thin subclass of ModelValidationException: its constructors do nothing but forward their
 * arguments to super. Callers can catch it on its own or through the shared superclass.
 */
package org.ellenix.services.siteLocalModelRepository.exceptions;

public class TypeInListNotAllowedException extends ModelValidationException
{
	public TypeInListNotAllowedException()
	{
		super();
	}

	public TypeInListNotAllowedException(String message)
	{
		super(message);
	}

	public TypeInListNotAllowedException(Throwable cause)
	{
		super(cause);
	}

	public TypeInListNotAllowedException(String message, Throwable cause)
	{
		super(message, cause);
	}

	public TypeInListNotAllowedException(String message, Throwable cause, boolean enableSuppression, boolean writableStackTrace)
	{
		super(message, cause, enableSuppression, writableStackTrace);
	}
}
