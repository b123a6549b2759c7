package org.ellenix.agenthandler;

import org.ellenix.kor.clientregister.AgentRegister;
import org.ellenix.kor.clientregister.ClientRegister;

/**
 * Completed by issues #4 and #5.
 */
public final class AgentHandler {

	public static AgentHandler getInstance() {
		throw new UnsupportedOperationException("issue #4");
	}

	public AgentRegister getAgentRegister() {
		throw new UnsupportedOperationException("issue #4");
	}

	public ClientRegister getClientRegister() {
		throw new UnsupportedOperationException("issue #4");
	}

	public void startUpdateRequestTimer(final String agentId, final long korVersion) {
		throw new UnsupportedOperationException("issue #5");
	}
}
