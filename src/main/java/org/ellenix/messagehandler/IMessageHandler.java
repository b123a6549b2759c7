package org.ellenix.messagehandler;

import java.util.Observer;

import org.ellenix.messaging.Message;
import org.ellenix.transport.TransportAddress;

/**
 * Passes messages between the worker and the transport dispatchers, and remembers where the
 * answers to forwarded requests go.
 */
public interface IMessageHandler extends Observer {

	void addNewObserver(Observer o);

	void send(Message message);

	void shutdown();

	void addForwardDestinationMapping(String messageId, String destinationId, TransportAddress destinationAddress);

	String getForwardDestinationId(String messageId);

	TransportAddress getForwardDestinationAddress(String messageId);
}
