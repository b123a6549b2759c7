package org.ellenix.transport.dispatcher;

import java.util.Observer;

import org.ellenix.messaging.Message;
import org.ellenix.transport.IRawReceiver;

/**
 * A special transport that manages requests and passes them to the correct transports.
 *
 */
public interface ITransportDispatcher extends IRawReceiver, Observer, Runnable {
	
	/**
	 * Sends a message.
	 * 
	 * @param msg
	 *            The message to send.
	 */
	void send(Message msg);

	/**
	 * Adds a new observer.
	 * 
	 * @param obs
	 *            The observer to add.
	 */
	void addNewObserver(Observer obs);

	/**
	 * Shuts down the dispatcher and its transports and removes all observers.
	 */
	void shutDown();
}
