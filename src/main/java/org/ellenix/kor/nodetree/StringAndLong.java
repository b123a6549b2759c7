package org.ellenix.kor.nodetree;

/**
 * An id with the time until which it waits for a lock.
 */
public class StringAndLong {
	private final String id;
	private final long timeout;


	/**
	 * @param id
	 *            the waiting id
	 * @param timeout
	 *            the time, in milliseconds since 1970, until which it waits
	 */
	public StringAndLong(final String id, final long timeout) {
		this.id = id;
		this.timeout = timeout;
	}


	public String getId() {
		return id;
	}


	public long getTimeout() {
		return timeout;
	}
}
