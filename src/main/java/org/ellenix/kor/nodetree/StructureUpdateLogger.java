package org.ellenix.kor.nodetree;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

/**
 * Logs changed addresses in segments. The open segment is closed under a log point id, the
 * structure update count at that time. Thread-safe.
 */
public class StructureUpdateLogger implements IStructureUpdateLogger {

	private final TreeMap<Long, List<String>> closedSegments = new TreeMap<Long, List<String>>();
	private List<String> openSegment = new ArrayList<String>();


	@Override
	public synchronized void logChangedAddress(final String address) {
		openSegment.add(address);
	}


	@Override
	public synchronized List<String> getCurrentChangeLog() {
		return openSegment;
	}


	/**
	 * Closes the open segment under the id and opens a new one; the closed list is kept as it is.
	 */
	@Override
	public synchronized void newLogpointId(final long id) {
		closedSegments.put(id, openSegment);
		openSegment = new ArrayList<String>();
	}


	@Override
	public synchronized List<String> getChangeLogSinceId(final long id) {
		final List<String> addresses = new ArrayList<String>();
		for (final List<String> segment:closedSegments.tailMap(id, false).values()) {
			addresses.addAll(segment);
		}
		addresses.addAll(openSegment);
		return addresses;
	}


	@Override
	public synchronized void clear() {
		closedSegments.clear();
		openSegment = new ArrayList<String>();
	}


	@Override
	public synchronized String toString() {
		return "Log points: " + closedSegments + ", open: " + openSegment;
	}
}
