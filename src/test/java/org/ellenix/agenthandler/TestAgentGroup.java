/*
 * Tests how the agent in this JVM treats a second member of its group, which the test plays
 * through an AgentClient over TCP on loopback. The class setup sets the port and keystore
 * properties before the Core singleton is created, puts the agent into group GROUP and joins the
 * other agent with a Handshake. Every test then reuses that one registered client and the shared
 * AgentRegister. The tests cover filling a gap in the other agent's structure versions through a
 * KORUpdateRequest, ignoring pings of a foreign group, and offering a handshake to a known agent
 * that pings without a group.
 */
package org.ellenix.agenthandler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.ellenix.core.AgentClient;
import org.ellenix.core.Core;
import org.ellenix.exceptions.NodeNotExistingException;
import org.ellenix.kor.KnowledgeObjectRegister;
import org.ellenix.kor.clientregister.AgentRegister;
import org.ellenix.messaging.types.Handshake;
import org.ellenix.messaging.types.KORUpdateRequest;
import org.ellenix.messaging.types.Ping;
import org.ellenix.messaging.types.RemoteKORUpdate;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The agent in this JVM and a second agent played by the test over TCP.
 */
public class TestAgentGroup {
	private static final String GROUP = "group";
	private static final String OTHER = "agent_other";
	private static Core core;
	private static AgentRegister ar;
	private static AgentClient other;

	@BeforeClass
	public static void startAgentAndJoinOther() throws Exception {
		File dir = Files.createTempDirectory("agent").toFile();
		int port = AgentClient.freePort();
		// Set before the first Core.getInstance, so they are in place when the agent starts.
		System.setProperty("agent.port", Integer.toString(port));
		System.setProperty("keystore.file", dir + "/agent.keystore");
		core = Core.getInstance();
		ar = AgentHandler.getInstance().getAgentRegister();
		// Instead of waiting for an offer, the agent gets its group id set directly, and the
		// handshake below carries the same GROUP.
		ar.setWaitingForHandshakeOffer(false);
		ar.setMyGroupId(GROUP);

		// the other agent of the group introduces itself and gets the agent's handshake back
		other = new AgentClient(OTHER, port);
		Handshake handshake = other.describe(new Handshake());
		handshake.setGroupId(GROUP);
		other.send(handshake);
		// The agent's handshake must come back within 5 seconds with the agent's own id, and by
		// then the other agent must be in the register.
		Handshake answer = (Handshake) other.next("Handshake", 5000);
		assertEquals(core.getMyAgentID(), answer.getAgentId());
		assertTrue(ar.containsClient(OTHER));
	}

	/**
	 * Builds an update that claims to move the other agent's register from version before to
	 * version after, tagged with GROUP like every message the test sends as a member.
	 */
	private static RemoteKORUpdate update(final long before, final long after, final String xml) {
		RemoteKORUpdate update = new RemoteKORUpdate();
		update.setExpectedIdBeforeUpdate(before);
		update.setIdAfterUpdate(after);
		update.setKORUpdateXML(xml);
		update.setGroupId(GROUP);
		return update;
	}

	@Test
	public void testSkippedVersionsAreRequestedAndFilled() throws Exception {
		// A register of its own, named after the other agent, yields real version ids and update
		// XML; each of the two additions gives a new version.
		KnowledgeObjectRegister otherKor = new KnowledgeObjectRegister(OTHER);
		otherKor.addNode("/" + OTHER + "/a", "/test/t", OTHER);
		long missed = otherKor.getStructureVersionID();
		otherKor.addNode("/" + OTHER + "/b", "/test/t", OTHER);
		long latest = otherKor.getStructureVersionID();

		// The update starts from missed, the version after adding a, which the agent never
		// received, so the agent must ask with a KORUpdateRequest and must not yet know node b.
		other.send(update(missed, latest, otherKor.getStructureUpdateXMLSinceID(missed)));
		KORUpdateRequest request = (KORUpdateRequest) other.next("KORUpdateRequest", 5000);
		assertNotNull(request);
		assertThrows(NodeNotExistingException.class, () -> core.getKor().getTypes("/" + OTHER + "/b", "system"));

		// Resent from the version the agent asked for, so the XML now covers both a and b.
		other.send(update(request.getStructureUpdateReference(), latest,
				otherKor.getStructureUpdateXMLSinceID(request.getStructureUpdateReference())));
		// Polls at most 50 times, 100 ms apart, about 5 seconds, for the agent to record the
		// latest version.
		for (int i = 0; i < 50 && ar.getKorVersionId(OTHER) != latest; i++) {
			Thread.sleep(100);
		}
		assertEquals(latest, (long) ar.getKorVersionId(OTHER));
		assertEquals("[/test/t]", core.getKor().getTypes("/" + OTHER + "/a", "system").toString());
		assertEquals("[/test/t]", core.getKor().getTypes("/" + OTHER + "/b", "system").toString());
	}

	@Test
	public void testPingOfAnotherGroupIsIgnored() throws Exception {
		Ping ping = new Ping();
		ping.setDestinationId("BROADCAST");
		ping.setGroupId("another group");
		other.send(ping);
		// A ping with a foreign group id gets no answer with its id within one second; the same
		// ping with GROUP must be answered.
		assertNull(other.next(ping.getId().toString(), 1000));

		ping = new Ping();
		ping.setDestinationId("BROADCAST");
		ping.setGroupId(GROUP);
		assertTrue(other.request(ping).isResponse());
	}

	@Test
	public void testKnownAgentPingingWithoutGroupIsOfferedAHandshake() throws Exception {
		// a known agent that restarted pings without a group id while it waits for an offer
		long before = ar.getHandshakeOfferTimestamp();
		// This ping has no group id; since OTHER is already registered, the agent must move its
		// handshake offer timestamp forward within about 5 seconds.
		Ping ping = new Ping();
		ping.setDestinationId("BROADCAST");
		other.send(ping);
		for (int i = 0; i < 50 && ar.getHandshakeOfferTimestamp() == before; i++) {
			Thread.sleep(100);
		}
		assertTrue(ar.getHandshakeOfferTimestamp() > before);
	}
}
