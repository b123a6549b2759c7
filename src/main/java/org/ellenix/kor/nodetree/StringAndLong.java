package org.ellenix.kor.nodetree;

/**
 * Completed by issue #3.
 */
public class StringAndLong {

	public StringAndLong(final String id, final long timeout) {
		throw new UnsupportedOperationException("issue #3");
	}

	public long getTimeout() {
		throw new UnsupportedOperationException("issue #3");
	}
}
