package org.ellenix.kor.nodetree;

import java.util.List;
import java.util.Set;

/**
 * The changed addresses waiting to be told to each subscriber.
 */
public interface IDataUpdateNotificationQueue {

	void add(String subscriberId, String changedAddress);

	/**
	 * Takes over all entries of another queue.
	 */
	void merge(IDataUpdateNotificationQueue other);

	Set<String> getReceivers();

	List<String> getAddressList(String subscriberId);

	void remove(String subscriberId);
}
