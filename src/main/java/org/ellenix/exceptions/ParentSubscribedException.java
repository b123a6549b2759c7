package org.ellenix.exceptions;

/**
 * A subscription on a parent node covers the addressed one.
 */
public class ParentSubscribedException extends VslException {

	private static final long serialVersionUID = 1L;

	public ParentSubscribedException(String message) {
		super(message);
	}
}
