package org.ellenix.kor.nodetree;

import java.util.List;
import java.util.Set;

/**
 * Completed by issue #3.
 */
public class DataUpdateNotificationQueue implements IDataUpdateNotificationQueue {

	@Override
	public void add(final String subscriberId, final String changedAddress) {
		throw new UnsupportedOperationException("issue #3");
	}

	@Override
	public void merge(final IDataUpdateNotificationQueue other) {
		throw new UnsupportedOperationException("issue #3");
	}

	@Override
	public Set<String> getReceivers() {
		throw new UnsupportedOperationException("issue #3");
	}

	@Override
	public List<String> getAddressList(final String subscriberId) {
		throw new UnsupportedOperationException("issue #3");
	}

	@Override
	public void remove(final String subscriberId) {
		throw new UnsupportedOperationException("issue #3");
	}
}
