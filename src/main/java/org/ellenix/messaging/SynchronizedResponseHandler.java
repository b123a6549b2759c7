package org.ellenix.messaging;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Semaphore;

/**
 * Hands the response of a synchronized request to the thread that waits for it.
 */
public class SynchronizedResponseHandler {

	private final Map<UUID, Semaphore> pending = new ConcurrentHashMap<UUID, Semaphore>();
	private final Map<UUID, Message> responses = new ConcurrentHashMap<UUID, Message>();

	/**
	 * Registers a request that waits for its response.
	 *
	 * @param id
	 *            the request's id
	 * @return a semaphore without permits, released when the response arrives
	 */
	public Semaphore addMessageId(final UUID id) {
		final Semaphore semaphore = new Semaphore(0);
		pending.put(id, semaphore);
		return semaphore;
	}

	public boolean containsMessageId(final UUID id) {
		return id != null && pending.containsKey(id);
	}

	/**
	 * Takes the response of a request, and forgets the request.
	 *
	 * @param id
	 *            the request's id
	 * @return the response, or null if none arrived
	 */
	public Message getResponse(final UUID id) {
		pending.remove(id);
		return responses.remove(id);
	}

	/**
	 * Stores a message that answers a pending request and wakes its waiting thread; any other
	 * message is ignored.
	 */
	public void receiveData(final Object sourceId, final Message msg) {
		final Semaphore semaphore = pending.get(msg.getId());
		if (semaphore != null) {
			responses.put(msg.getId(), msg);
			semaphore.release();
		}
	}
}
