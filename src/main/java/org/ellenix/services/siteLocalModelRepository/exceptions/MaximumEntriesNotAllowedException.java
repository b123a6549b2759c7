/*
 * ModelValidationException subtype with no fields or logic of its own. Its five constructors
 * delegate to the matching superclass constructor with the same arguments, so it can be caught by
 * type.
 */
package org.ellenix.services.siteLocalModelRepository.exceptions;

public class MaximumEntriesNotAllowedException extends ModelValidationException
{
	public MaximumEntriesNotAllowedException()
	{
		super();
	}

	public MaximumEntriesNotAllowedException(String message)
	{
		super(message);
	}

	public MaximumEntriesNotAllowedException(Throwable cause)
	{
		super(cause);
	}

	public MaximumEntriesNotAllowedException(String message, Throwable cause)
	{
		super(message, cause);
	}

	public MaximumEntriesNotAllowedException(String message, Throwable cause, boolean enableSuppression, boolean writableStackTrace)
	{
		super(message, cause, enableSuppression, writableStackTrace);
	}
}
