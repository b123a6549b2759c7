package org.ellenix.exceptions;

/**
 * The root of a model carries no type.
 */
public class TypeMissingException extends VslException {

	private static final long serialVersionUID = 1L;

	public TypeMissingException(String message) {
		super(message);
	}
}
