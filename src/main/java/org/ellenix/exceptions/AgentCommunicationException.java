package org.ellenix.exceptions;

/**
 * The agent could not be reached or did not answer.
 */
public class AgentCommunicationException extends VslException {

	private static final long serialVersionUID = 1L;

	public AgentCommunicationException(String message) {
		super(message);
	}
}
