package org.ellenix.kor.nodetree;

import java.util.List;

/**
 * Completed by issue #3.
 */
public class StructureUpdateLogger implements IStructureUpdateLogger {

	@Override
	public void logChangedAddress(final String address) {
		throw new UnsupportedOperationException("issue #3");
	}

	@Override
	public List<String> getCurrentChangeLog() {
		throw new UnsupportedOperationException("issue #3");
	}

	@Override
	public void newLogpointId(final long id) {
		throw new UnsupportedOperationException("issue #3");
	}

	@Override
	public List<String> getChangeLogSinceId(final long id) {
		throw new UnsupportedOperationException("issue #3");
	}

	@Override
	public void clear() {
		throw new UnsupportedOperationException("issue #3");
	}
}
