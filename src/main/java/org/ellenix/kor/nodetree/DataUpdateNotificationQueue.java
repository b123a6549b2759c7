/*
 * Keeps, for each subscriber, the changed addresses not yet delivered, in the order they first
 * arrived. Every read returns a copy, so callers can iterate while other threads add or remove.
 */
package org.ellenix.kor.nodetree;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The changed addresses waiting to be told to each subscriber, each address once per subscriber.
 * Thread-safe.
 */
public class DataUpdateNotificationQueue implements IDataUpdateNotificationQueue {

	private final Map<String, Set<String>> addressesBySubscriber = new LinkedHashMap<String, Set<String>>();


	@Override
	public synchronized void add(final String subscriberId, final String changedAddress) {
		// The set drops repeats, and a repeated address keeps its first position: adding "/a",
		// "/b", then "/a" leaves ["/a", "/b"].
		addressesBySubscriber.computeIfAbsent(subscriberId, k -> new LinkedHashSet<String>()).add(changedAddress);
	}


	@Override
	public void merge(final IDataUpdateNotificationQueue other) {
		for (final String subscriberId:other.getReceivers()) {
			for (final String address:other.getAddressList(subscriberId)) {
				add(subscriberId, address);
			}
		}
	}


	@Override
	public synchronized Set<String> getReceivers() {
		// The copy lets callers iterate while others add or remove subscribers.
		return new LinkedHashSet<String>(addressesBySubscriber.keySet());
	}


	/**
	 * @return a copy of the subscriber's addresses, empty if none wait
	 */
	@Override
	public synchronized List<String> getAddressList(final String subscriberId) {
		final Set<String> addresses = addressesBySubscriber.get(subscriberId);
		return (addresses == null) ? new ArrayList<String>() : new ArrayList<String>(addresses);
	}


	@Override
	public synchronized void remove(final String subscriberId) {
		// Drops every waiting address of the subscriber, and an unknown id changes nothing.
		addressesBySubscriber.remove(subscriberId);
	}
}
