package org.ellenix.exceptions;

/**
 * A model with this id is stored already.
 */
public class ModelIDExistsAlreadyException extends VslException {

	private static final long serialVersionUID = 1L;

	public ModelIDExistsAlreadyException(String message) {
		super(message);
	}
}
