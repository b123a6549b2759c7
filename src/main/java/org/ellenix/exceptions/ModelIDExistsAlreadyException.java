package org.ellenix.exceptions;

/**
 * A model with this id is stored already. Unchecked, and outside VslException, like
 * ModelNotFoundException: callers that turn every VslException of a setModel into a failure still
 * see this one (SiteLocalModelRepositoryTest expects it past a catch of VslException).
 */
public class ModelIDExistsAlreadyException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public ModelIDExistsAlreadyException(String message) {
		super(message);
	}
}
