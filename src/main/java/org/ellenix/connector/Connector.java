package org.ellenix.connector;

import org.ellenix.exceptions.VslException;

/**
 * Connects a service to the agent on its machine. Completed by issue #7.
 */
public class Connector {

	/**
	 * Milliseconds a sent message lives and a request waits for its answer.
	 */
	public static final long WAIT_FOR_TCP_RESPONSE = 10000;

	public Connector() {
		throw new UnsupportedOperationException("issue #7");
	}

	public void registerService(final String serviceId, final String modelId) throws VslException {
		throw new UnsupportedOperationException("issue #7");
	}

	public String getKORSubtree() {
		throw new UnsupportedOperationException("issue #7");
	}

	public void registerVirtualNode(final String address, final IVirtualNodeHandler handler) throws VslException {
		throw new UnsupportedOperationException("issue #7");
	}

	public void shutdown() {
		throw new UnsupportedOperationException("issue #7");
	}
}
