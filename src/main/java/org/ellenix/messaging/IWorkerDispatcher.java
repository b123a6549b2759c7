package org.ellenix.messaging;

import java.util.Observer;
import java.util.concurrent.Future;

/**
 * Hands received messages to workers and queues the messages to send.
 */
public interface IWorkerDispatcher extends Runnable, Observer {

	void shutdown();

	void send(Message msg);

	/**
	 * Sends a message and waits for the response with the same id.
	 *
	 * @param msg
	 *            the request
	 * @return the response, or null when none came in time
	 */
	Future<Message> sendSynchronized(Message msg);

	void addNewObserver(Observer o);

	void setLocalId(String id);
}
