package org.ellenix.transport;

import java.io.IOException;
import java.util.List;

import org.ellenix.messaging.Message;

/**
 * A transport sends messages and hands what it receives to its receiver; run() does its work.
 */
public interface ITransport extends Runnable {

	void send(Message msg);

	void registerReceiveCallBack(IRawReceiver receiver);

	void addConnectionEndpoint(EndpointIdentifier identifier) throws IOException;

	void removeConnectionEndpoint(EndpointIdentifier identifier);

	List<EndpointIdentifier> getConnectedIdentifiers();

	void shutdown();
}
