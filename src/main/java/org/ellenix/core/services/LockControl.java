package org.ellenix.core.services;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.ellenix.exceptions.NoPermissionException;
import org.ellenix.exceptions.NodeNotExistingException;
import org.ellenix.exceptions.ParentLockedException;
import org.ellenix.kor.nodetree.INodeTree;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Releases the locks of a tree whose time ran out. A lock is released GRACE_MS after its timeout,
 * so it is still held when the timeout itself has just passed. The tree is called back without
 * holding this object's monitor, because the tree calls in here while holding its own lock.
 */
public class LockControl implements Runnable {
	private final static Logger LOGGER = LoggerFactory.getLogger(LockControl.class);

	/**
	 * Milliseconds between a lock's timeout and its release.
	 */
	public static final long GRACE_MS = 250;

	private final INodeTree tree;
	/**
	 * Release time of each locked address, in milliseconds since 1970.
	 */
	private final Map<String, Long> releaseTimes = new HashMap<String, Long>();
	private boolean running = true;


	public LockControl(final INodeTree tree) {
		this.tree = tree;
	}


	/**
	 * Waits for the next release time and releases the expired locks, until shutdown.
	 */
	@Override
	public void run() {
		while (true) {
			final List<String> expired = new ArrayList<String>();
			synchronized (this) {
				while (running && expired.isEmpty()) {
					long nextIn = 0;
					final long now = System.currentTimeMillis();
					for (final Iterator<Map.Entry<String, Long>> it = releaseTimes.entrySet().iterator(); it.hasNext();) {
						final Map.Entry<String, Long> entry = it.next();
						if (entry.getValue() <= now) {
							expired.add(entry.getKey());
							it.remove();
						} else if ((nextIn == 0) || (entry.getValue() - now < nextIn)) {
							nextIn = entry.getValue() - now;
						}
					}
					if (expired.isEmpty()) {
						try {
							wait(nextIn);
						} catch (final InterruptedException e) {
							return;
						}
					}
				}
				if (!running) {
					return;
				}
			}
			for (final String address:expired) {
				try {
					tree.lockTimeOutSubtree(address);
				} catch (final ParentLockedException | NoPermissionException | NodeNotExistingException e) {
					LOGGER.debug("Could not release the lock on {}: {}", address, e.getMessage());
				}
			}
		}
	}


	/**
	 * Lets the lock on the address expire timeoutMs from now.
	 */
	public synchronized void addLockExpiration(final String address, final long timeoutMs) {
		releaseTimes.put(address, System.currentTimeMillis() + timeoutMs + GRACE_MS);
		notifyAll();
	}


	/**
	 * Makes the thread look at the release times now.
	 */
	public synchronized void checkLocks() {
		notifyAll();
	}


	/**
	 * Forgets the release time of a lock that was released.
	 */
	public synchronized void releaseLock(final String address) {
		releaseTimes.remove(address);
	}


	public synchronized void shutdown() {
		running = false;
		notifyAll();
	}
}
