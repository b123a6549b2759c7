package org.ellenix.transport;

/**
 * Receives the raw bytes a transport got.
 */
public interface IRawReceiver {

	/**
	 * @param sourceId
	 *            where the data came from, a {@link TransportAddress}
	 * @param payload
	 *            the received bytes
	 */
	void receiveData(Object sourceId, byte[] payload);
}
