package org.ellenix.transport;

/**
 * Keeps the last data it received and its sender.
 */
public class MockListener implements IRawReceiver {
	public volatile byte[] payload;
	private volatile Object lastSender;

	@Override
	public void receiveData(final Object sourceId, final byte[] data) {
		lastSender = sourceId;
		payload = data;
	}

	public Object getLastSender() {
		return lastSender;
	}
}
