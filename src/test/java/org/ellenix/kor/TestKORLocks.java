/*
 * Tests subtree locking on a register holding /room/lamp/bulb, which setUp rebuilds before each
 * test. They cover the exceptions for conflicts above, below and on a locked node, and a lock that
 * lapses after the timeout set once in setShortLockTimeout. They also check that blocking lock
 * calls queue behind the holder and are served in the order the waiters arrived.
 */
package org.ellenix.kor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.ellenix.exceptions.ChildLockedException;
import org.ellenix.exceptions.NoPermissionException;
import org.ellenix.exceptions.NodeLockedException;
import org.ellenix.exceptions.ParentLockedException;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Locks on subtrees: conflicts, expiry and the blocking variant.
 */
public class TestKORLocks {

	/**
	 * Rebuilt by setUp before every test, so a lock taken in one test never reaches another.
	 */
	private KnowledgeObjectRegister kor;


	/**
	 * Runs before any register in this class is built; testLockExpiresAfterTimeout relies on this
	 * value, expecting the lock still held after a 1000 ms sleep and gone 500 ms later.
	 */
	@BeforeClass
	public static void setShortLockTimeout() {
		System.setProperty("knowledge.lock.timeout", "1000");
	}


	@Before
	public void setUp() throws Exception {
		// The tree added next belongs to "owner"; each test's "other", "first" and "second" users
		// act against it.
		kor = new KnowledgeObjectRegister("agent");
		kor.addSubtreeFromSerialized("/room", "owner",
				"<room type=\"/place\"><lamp type=\"/device\"><bulb type=\"/part\"/></lamp></room>");
	}


	@Test
	public void testConflictingLocks() throws Exception {
		kor.lockSubtree("/room/lamp", "owner");
		assertTrue(kor.isLocked("/room/lamp", "owner"));
		// With lamp locked, a lock on its ancestor /room is refused for the locked child, and one
		// on its descendant bulb for the locked parent.
		assertThrows(ChildLockedException.class, () -> kor.lockSubtree("/room", "other"));
		assertThrows(ParentLockedException.class, () -> kor.lockSubtree("/room/lamp/bulb", "other"));
		assertThrows(NoPermissionException.class, () -> kor.lockSubtree("/room/lamp", "other"));
		assertThrows(NoPermissionException.class, () -> kor.unlockSubtree("/room/lamp", "other"));
		// Even "system" may not write below a node that another user has locked.
		assertThrows(NodeLockedException.class, () -> kor.setValue("/room/lamp/bulb", "system", "x"));

		// Once owner unlocks, other can lock the whole /room, so the earlier lock left nothing
		// behind on the tree.
		kor.unlockSubtree("/room/lamp", "owner");
		kor.lockSubtree("/room", "other");
		assertTrue(kor.isLocked("/room", "other"));
	}


	@Test
	public void testLockExpiresAfterTimeout() throws Exception {
		kor.lockSubtree("/room/lamp", "owner");
		Thread.sleep(1000);
		assertTrue(kor.isLocked("/room/lamp", "owner"));
		Thread.sleep(500);
		assertFalse(kor.isLocked("/room/lamp", "owner"));
	}


	@Test
	public void testBlockingLockWaitsForTheHolderInArrivalOrder() throws Exception {
		kor.lockSubtreeBlocking("/room/lamp", "owner", 5000);
		assertTrue(kor.isLocked("/room/lamp", "owner"));
		// With owner holding the lock, this blocking call is expected to give up after its 100 ms
		// wait with NodeLockedException.
		assertThrows(NodeLockedException.class, () -> kor.lockSubtreeBlocking("room/lamp", "late", 100));

		// Written by the waiter threads and read by the test thread, hence the concurrent list.
		final List<String> holders = new CopyOnWriteArrayList<String>();
		final List<Thread> waiters = new ArrayList<Thread>();
		for (final String id : new String[] {"first", "second"}) {
			final Thread waiter = new Thread(() -> {
				try {
					// Each waiter blocks here until it gets the lock, records its id and unlocks
					// at once, so the next waiter can proceed.
					kor.lockSubtreeBlocking("/room/lamp", id, 5000);
					holders.add(id);
					kor.unlockSubtree("/room/lamp", id);
				} catch (final Exception e) {
					// An exception is recorded as text instead of an id, so the final comparison
					// shows what went wrong.
					holders.add(e.toString());
				}
			});
			waiter.start();
			waiters.add(waiter);
			// The 100 ms gap fixes the arrival order: first blocks before second starts.
			Thread.sleep(100);
		}
		assertTrue(holders.isEmpty());
		kor.unlockSubtree("/room/lamp", "owner");
		for (final Thread waiter : waiters) {
			waiter.join(5000);
		}
		// Holder ids must appear in arrival order, first then second.
		assertEquals(Arrays.asList("first", "second"), holders);
	}
}
