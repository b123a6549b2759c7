package org.ellenix.core.services;

import org.ellenix.kor.nodetree.INodeTree;

/**
 * Completed by issue #3.
 */
public class LockControl implements Runnable {

	public LockControl(final INodeTree tree) {
	}

	@Override
	public void run() {
	}

	public void addLockExpiration(final String address, final long timeoutMs) {
		throw new UnsupportedOperationException("issue #3");
	}

	public void checkLocks() {
		throw new UnsupportedOperationException("issue #3");
	}

	public void releaseLock(final String address) {
		throw new UnsupportedOperationException("issue #3");
	}

	public void shutdown() {
	}
}
