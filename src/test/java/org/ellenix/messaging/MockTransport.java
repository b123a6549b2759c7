/*
 * Loops messages back: send passes the serialized message and its destination address straight to
 * the receiver set by registerReceiveCallBack, on the caller's thread. That callback must
 * therefore be registered before the first send. Every other method does nothing, apart from
 * getConnectedIdentifiers, which returns an empty list.
 */
package org.ellenix.messaging;

import java.util.ArrayList;
import java.util.List;

import org.ellenix.transport.EndpointIdentifier;
import org.ellenix.transport.IRawReceiver;
import org.ellenix.transport.ITransport;

/**
 * A transport that hands what it sends back to its own receiver.
 */
public class MockTransport implements ITransport {
	/**
	 * Set by registerReceiveCallBack; the last registration replaces earlier ones.
	 */
	private IRawReceiver receiver;

	@Override
	public void run() {
	}

	@Override
	public void send(final Message msg) {
		// The destination address is passed where a receiver expects the sender, so a message
		// looks as if it came from where it was sent.
		receiver.receiveData(msg.getDestinationAddress(), msg.getSerialized());
	}

	@Override
	public void registerReceiveCallBack(final IRawReceiver rawReceiver) {
		this.receiver = rawReceiver;
	}

	@Override
	public void addConnectionEndpoint(final EndpointIdentifier identifier) {
	}

	@Override
	public void removeConnectionEndpoint(final EndpointIdentifier identifier) {
	}

	@Override
	public List<EndpointIdentifier> getConnectedIdentifiers() {
		// A new empty list on each call: this transport never holds endpoints.
		return new ArrayList<EndpointIdentifier>();
	}

	@Override
	public void shutdown() {
	}
}
