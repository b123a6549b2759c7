package org.ellenix.exceptions;

/**
 * The agent answered a request with an error.
 */
public class AgentErrorException extends VslException {

	private static final long serialVersionUID = 1L;

	public AgentErrorException(String message) {
		super(message);
	}
}
