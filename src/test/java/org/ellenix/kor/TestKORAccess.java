/*
 * Tests a standalone KnowledgeObjectRegister named "agent", with a room subtree owned by "owner"
 * in which only the lamp lists "guest" as a reader. The tests read and write through that tree to
 * check reader and writer lists on single nodes and subtrees, errors for missing nodes and models,
 * type search filtered by readability, and how change notifications are queued, merged and held
 * back while a subtree is locked.
 */
package org.ellenix.kor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.ellenix.exceptions.ModelNotFoundException;
import org.ellenix.exceptions.NoPermissionException;
import org.ellenix.exceptions.NodeNotExistingException;
import org.ellenix.messaging.types.KnowledgeChangeNotification;
import org.junit.Before;
import org.junit.Test;

/**
 * Trees built from XML and from models; reading, writing, access lists, type search and
 * notifications.
 */
public class TestKORAccess {

	/**
	 * JUnit creates a new instance for each test, so each test starts from a new register plus the
	 * setUp tree.
	 */
	private final KnowledgeObjectRegister kor = new KnowledgeObjectRegister("agent");


	@Before
	public void setUp() throws Exception {
		// Outside the local root, so only "owner" and the listed "guest" may read.
		kor.addSubtreeFromSerialized("/room", "owner",
				"<room type=\"/place\"><lamp type=\"/device\" reader=\"guest\">on</lamp><safe type=\"/device\"/></room>");
	}


	@Test
	public void testReadAndWriteHonourReadersAndWriters() throws Exception {
		assertEquals("on", kor.getValue("/room/lamp", "guest"));
		assertTrue(kor.get("/room", "owner").contains("<lamp type=\"/device\""));
		assertTrue(kor.getPrettyPrint("/room/*", "owner").contains(".<![CDATA[on]]>"));
		kor.setValue("/room/lamp", "owner", "off");
		assertEquals("off", kor.getValue("/room/lamp", "owner"));

		// Listed only as reader, guest is refused the write; the safe does not list guest, so both
		// its value and its XML are refused.
		assertThrows(NoPermissionException.class, () -> kor.setValue("/room/lamp", "guest", "on"));
		assertThrows(NoPermissionException.class, () -> kor.getValue("/room/safe", "guest"));
		assertThrows(NoPermissionException.class, () -> kor.get("/room/safe", "guest"));
		assertThrows(NodeNotExistingException.class, () -> kor.getValue("/room/none", "owner"));
	}


	@Test
	public void testSubtreeFromModel() throws Exception {
		// The clientMetaData model gives TCPPort two types, number and final, in that order.
		kor.addSubtreeFromModelID("/agent/meta", "/system/clientMetaData", "owner");
		assertEquals(Arrays.asList("/basic/number", "/basic/final"),
				kor.getTypes("/agent/meta/transport/IP/TCPPort", "owner"));
		// An unknown model id raises ModelNotFoundException.
		assertThrows(ModelNotFoundException.class, () -> kor.addSubtreeFromModelID("/agent/x", "/no/model", "owner"));
	}


	@Test
	public void testReadersAndWritersOnNodeAndSubtree() throws Exception {
		kor.addReader("/room/safe", "owner", "guest");
		kor.addWriter("/room/safe", "owner", "guest");
		kor.setValue("/room/safe", "guest", "open");
		kor.removeWriter("/room/safe", "owner", "guest");
		assertThrows(NoPermissionException.class, () -> kor.setValue("/room/safe", "guest", "shut"));
		kor.removeReader("/room/safe", "owner", "guest");
		assertFalse(kor.isReadableBy("/room/safe", "owner", "guest"));
		// The list forms add and remove several writers in one call.
		kor.addWriter("/room/safe", "owner", Arrays.asList("a", "b"));
		kor.removeWriter("/room/safe", "owner", Arrays.asList("a", "b"));
		assertFalse(kor.getWriters("/room/safe", "owner").contains("b"));
		// A user that is only a reader of the safe cannot grant rights on it, even to itself.
		assertThrows(NoPermissionException.class, () -> kor.addReader("/room/safe", "guest", "guest"));

		// The subtree forms apply to /room and the nodes below it, so visitor gains rights on both
		// lamp and safe and loses them again.
		kor.addReaderToSubtree("/room", "owner", "visitor");
		kor.addWriterToSubtree("/room", "owner", "visitor");
		assertTrue(kor.isReadableBy("/room/safe", "owner", "visitor"));
		assertTrue(kor.isWritableBy("/room/lamp", "owner", "visitor"));
		kor.removeReaderFromSubtree("/room", "owner", "visitor");
		kor.removeWriterFromSubtree("/room", "owner", "visitor");
		assertFalse(kor.isReadableBy("/room", "owner", "visitor"));
		assertFalse(kor.isWritableBy("/room/lamp", "owner", "visitor"));
	}


	@Test
	public void testTypeSearchLeavesOutUnreadableNodes() {
		// Searching for "device" finds nodes typed "/device"; from the root, guest gets only the
		// lamp, the one device it may read.
		assertEquals(Arrays.asList("/room/lamp", "/room/safe"), kor.getAccessibleAddressesOfType("/room", "owner", "device"));
		assertEquals(Arrays.asList("/room/lamp"), kor.getAccessibleAddressesOfType("/", "guest", "/device"));
	}


	@Test
	public void testSubscriberIsNotifiedAndHeldBackUnderLock() throws Exception {
		kor.addSubscriber("/room/lamp", "owner", "guest");
		// Two changes before polling give one notification to guest listing the address once,
		// after which the queue is empty.
		kor.setValue("/room/lamp", "owner", "off");
		kor.setValue("/room/lamp", "owner", "dim");
		final KnowledgeChangeNotification notification = kor.pollNotification();
		assertEquals("guest", notification.getDestinationId());
		assertEquals(Arrays.asList("/room/lamp"), notification.getAddresses());
		assertNull(kor.pollNotification());

		// While owner holds the lock on /room, guest's notification has no addresses; unlocking
		// releases the lamp change.
		kor.lockSubtree("/room", "owner");
		kor.setValue("/room/lamp", "owner", "on");
		assertTrue(kor.pollNotificationsForSubscriberID("guest").getAddresses().isEmpty());
		kor.unlockSubtree("/room", "owner");
		assertEquals(Arrays.asList("/room/lamp"), kor.pollNotificationsForSubscriberID("guest").getAddresses());
	}
}
