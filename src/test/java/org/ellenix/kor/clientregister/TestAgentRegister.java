/*
 * Tests the agent register. The first test covers per-client data (hash prefix, TCP port), removal
 * of a client and which client counts as this agent's neighbour. The second sends a's structure
 * update messages to b through b.handleKORUpdateMessage. An in-order update raises b's recorded
 * version for A1, while an update arriving after a skipped one leaves b's version unchanged and
 * makes b send a KORUpdateRequest back to A1 through its dispatcher.
 */
package org.ellenix.kor.clientregister;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.ellenix.exceptions.NodeNotExistingException;
import org.ellenix.kor.KnowledgeObjectRegister;
import org.ellenix.messaging.WorkerDispatcher;
import org.ellenix.messaging.types.KORUpdateRequest;
import org.junit.Test;

/**
 * The agent register: client data, ring order and structure updates between agents.
 */
public class TestAgentRegister {

	@Test
	public void testClientDataAndRingOrder() {
		final AgentRegister register = new AgentRegister("D", new KnowledgeObjectRegister("D"));
		// Setting any client datum is enough to make the client known; B appears here only through
		// its port.
		register.setHashPrefix("C", "c1");
		register.setTransportTCPPort("B", 4711);
		assertEquals(Integer.valueOf(4711), register.getTransportTCPPort("B"));
		assertEquals("c1", register.getHashPrefix("C"));
		// With B and C known, only B counts as D's neighbour; after B is removed, C takes its
		// place.
		assertTrue(register.amINeighbor("B"));
		assertFalse(register.amINeighbor("C"));

		register.removeClient("B");
		assertFalse(register.containsClient("B"));
		assertTrue(register.amINeighbor("C"));
	}


	@Test
	public void testUpdateMessageBringsMirrorToVersionAndGapIsRequested() throws Exception {
		final KnowledgeObjectRegister korA = new KnowledgeObjectRegister("A1");
		final AgentRegister a = new AgentRegister("A1", korA);
		final KnowledgeObjectRegister korB = new KnowledgeObjectRegister("B1");
		final AgentRegister b = new AgentRegister("B1", korB);
		final WorkerDispatcher wd = new WorkerDispatcher();
		final BlockingQueue<Object> sent = new LinkedBlockingQueue<Object>();
		// The observer sees each message the dispatcher handles, so sent collects what b sends.
		wd.addNewObserver((o, msg) -> sent.add(msg));
		new Thread(wd).start();
		b.setWorkerDispatcher(wd);
		// b needs A1 as a client with a port before it can address the request sent to A1 below.
		b.setTransportTCPPort("A1", 4711);

		korA.addNode("/A1/x", "/t", "owner");
		b.handleKORUpdateMessage(a.getStructureUpdateMessage());
		final long version = korA.getStructureVersionID();
		// b records a's version for A1 after applying the update.
		assertEquals(version, (long) b.getKorVersionId("A1"));
		// Throws if /A1/x was not mirrored, so the call itself is the check.
		korB.getTypes("/A1/x", "system");

		korA.addNode("/A1/y", "/t", "owner");
		// This update, which adds y, is never delivered, so the next one does not follow on from
		// b's version.
		a.getStructureUpdateMessage();
		korA.addNode("/A1/z", "/t", "owner");
		b.handleKORUpdateMessage(a.getStructureUpdateMessage());
		// The out-of-order update is not applied: z is missing on b, and b's version stays at the
		// last one it applied.
		assertThrows(NodeNotExistingException.class, () -> korB.getTypes("/A1/z", "system"));
		assertEquals(version, (long) b.getKorVersionId("A1"));
		// The request goes out on the dispatcher's thread, hence the wait of up to 5 seconds; it
		// names the last version b holds as its reference.
		final KORUpdateRequest request = (KORUpdateRequest) sent.poll(5, TimeUnit.SECONDS);
		assertEquals("A1", request.getDestinationId());
		assertEquals(version, request.getStructureUpdateReference());
		wd.shutdown();
	}
}
