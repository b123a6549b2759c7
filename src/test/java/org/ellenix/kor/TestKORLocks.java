package org.ellenix.kor;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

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

	private KnowledgeObjectRegister kor;


	@BeforeClass
	public static void setShortLockTimeout() {
		System.setProperty("knowledge.lock.timeout", "1000");
	}


	@Before
	public void setUp() throws Exception {
		kor = new KnowledgeObjectRegister("agent");
		kor.addSubtreeFromSerialized("/room", "owner",
				"<room type=\"/place\"><lamp type=\"/device\"><bulb type=\"/part\"/></lamp></room>");
	}


	@Test
	public void testConflictingLocks() throws Exception {
		kor.lockSubtree("/room/lamp", "owner");
		assertTrue(kor.isLocked("/room/lamp", "owner"));
		assertThrows(ChildLockedException.class, () -> kor.lockSubtree("/room", "other"));
		assertThrows(ParentLockedException.class, () -> kor.lockSubtree("/room/lamp/bulb", "other"));
		assertThrows(NoPermissionException.class, () -> kor.lockSubtree("/room/lamp", "other"));
		assertThrows(NoPermissionException.class, () -> kor.unlockSubtree("/room/lamp", "other"));
		assertThrows(NodeLockedException.class, () -> kor.setValue("/room/lamp/bulb", "system", "x"));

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
	public void testBlockingLockTakesAFreeLockAndQueuesOnAHeldOne() throws Exception {
		kor.lockSubtreeBlocking("/room/lamp", "owner", 5000);
		assertTrue(kor.isLocked("/room/lamp", "owner"));
		kor.lockSubtreeBlocking("/room/lamp", "other", 5000);
		assertFalse(kor.isLocked("/room/lamp", "other"));
		kor.unlockSubtree("/room/lamp", "owner");
		kor.lockSubtree("/room/lamp", "other");
		assertTrue(kor.isLocked("/room/lamp", "other"));
	}
}
