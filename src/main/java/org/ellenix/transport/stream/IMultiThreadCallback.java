package org.ellenix.transport.stream;

/**
 * Callback interface for receiving incoming traffic that is read in separate threads.
 * To get the data, implement this interface in your own class.
 * Your receiveData method will be called with the Socket identifier and the byte array.
 */
public interface IMultiThreadCallback {

	/**
	 * The method will be called through callback, no manual calls
	 * necessary.
	 * @param senderSocketID The socket id that can be used for logging and the like
	 * @param data The received data from the client
	 */
	void receiveData(final Object senderSocketID, final byte[] data);

} // interface IMultiThreadCallback
