/*
 * Starts the agent in this JVM once for the class and exercises its message handling through
 * AgentClient instances over loopback, checking the results directly on the shared knowledge
 * register. Setup points the port, keystore, model directory and lock timeout properties at fresh
 * values before the Core singleton exists. Most tests first enter their client with a
 * RequestAgentData, then send SetKnowledge, RemoveKnowledge, Subscribe, transaction, search, model
 * or unregister messages and check both the answers and the register. All tests share one agent,
 * so each works on its own node names below the agent's root.
 */
package org.ellenix.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.ellenix.agenthandler.AgentHandler;
import org.ellenix.kor.IKnowledgeObjectRegister;
import org.ellenix.kor.clientregister.AgentRegister;
import org.ellenix.kor.clientregister.ClientRegister;
import org.ellenix.messaging.Message;
import org.ellenix.messaging.types.KnowledgeChangeNotification;
import org.ellenix.messaging.types.RemoveKnowledge;
import org.ellenix.messaging.types.RequestAgentData;
import org.ellenix.messaging.types.SearchNodeType;
import org.ellenix.messaging.types.SetKnowledge;
import org.ellenix.messaging.types.StoreNewModel;
import org.ellenix.messaging.types.Subscribe;
import org.ellenix.messaging.types.TAAbort;
import org.ellenix.messaging.types.TACommit;
import org.ellenix.messaging.types.TAStart;
import org.ellenix.messaging.types.UnlockSubtree;
import org.ellenix.messaging.types.UnregisterClient;
import org.ellenix.messaging.types.Unsubscribe;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Starts the agent in this JVM and talks to it as clients do, over TCP on loopback.
 */
public class TestAgent {
	private static Core core;
	private static IKnowledgeObjectRegister kor;
	private static String root;
	private static int agentPort;

	@BeforeClass
	public static void startAgent() throws Exception {
		File dir = Files.createTempDirectory("agent").toFile();
		agentPort = AgentClient.freePort();
		System.setProperty("agent.port", Integer.toString(agentPort));
		System.setProperty("keystore.file", dir + "/agent.keystore");
		System.setProperty("knowledge.model.directory", dir + "/models/");
		// A 1000 ms lock timeout lets testTransactionsLockAndRelease see an unreleased lock expire
		// during its 1600 ms sleep.
		System.setProperty("knowledge.lock.timeout", "1000");
		core = Core.getInstance();
		kor = core.getKor();
		// The agent's own id as root; every test builds its nodes below it.
		root = "/" + core.getMyAgentID();
	}

	/** A client that has entered itself in the agent's client register. */
	private static AgentClient client(final String id) throws Exception {
		AgentClient client = new AgentClient(id, agentPort);
		// Fails the calling test if the agent's answer does not arrive within AgentClient's 5
		// second wait.
		assertNotNull(client.request(client.describe(new RequestAgentData())));
		return client;
	}

	private static SetKnowledge set(final String address, final String user, final String value) {
		SetKnowledge set = new SetKnowledge();
		set.setAddress(address);
		set.setUserId(user);
		set.setValue(value);
		return set;
	}

	@Test
	public void testAgentStartsWithRootAndRegisters() throws Exception {
		String me = core.getMyAgentID();
		// The id is "agent_" followed by 40 lowercase hex digits.
		assertTrue(me.matches("agent_[0-9a-f]{40}"));
		for (String address : new String[] {root, "/clientRegister", "/agentRegister"}) {
			assertNotNull(kor.get(address, "system"));
		}
		AgentRegister ar = AgentHandler.getInstance().getAgentRegister();
		assertTrue(ar.containsClient(me));
		// The agent enters itself with the same port for TCP and UDP.
		assertEquals(agentPort, (int) ar.getTransportTCPPort(me));
		assertEquals(agentPort, (int) ar.getTransportUDPPort(me));
		assertNotNull(ar.getTransportIPv4Address(me));
	}

	@Test
	public void testSetAndRemoveKnowledge() throws Exception {
		AgentClient client = client("setter");
		kor.addNode(root + "/lamp", "/basic/number", "setter");
		kor.addNode(root + "/lamp/state", "/basic/text", "setter");
		// With "*" removed from the writers, the intruder's write below is refused while setter's
		// is accepted.
		kor.removeWriter(root + "/lamp", "setter", "*");

		Message answer = client.request(set(root + "/lamp", "setter", "42"));
		assertFalse(answer.isError());
		assertEquals("42", kor.getValue(root + "/lamp", "setter"));

		// A refused write and a write to a missing address both come back as error answers, and
		// the value stays 42.
		answer = client.request(set(root + "/lamp", "intruder", "0"));
		assertTrue(answer.isError());
		assertNotNull(answer.getErrorMessage());
		assertTrue(client.request(set(root + "/missing", "setter", "0")).isError());
		assertEquals("42", kor.getValue(root + "/lamp", "setter"));

		RemoveKnowledge remove = new RemoveKnowledge();
		remove.setAddress(root + "/lamp");
		remove.setUserId("setter");
		assertFalse(client.request(remove).isError());
		// Removing lamp also removes lamp/state: the nearest existing address above it is then the
		// root.
		assertEquals(root, kor.getAvailableSubAddress(root + "/lamp/state"));
		client.close();
	}

	@Test
	public void testSubscriberIsNotifiedUntilUnsubscribed() throws Exception {
		AgentClient subscriber = client("subscriber");
		kor.addNode(root + "/watched", "/basic/number", "system");
		Subscribe subscribe = new Subscribe();
		subscribe.setSubscriptionAddress(root + "/watched");
		subscribe.setUserId("subscriber");
		assertFalse(subscriber.request(subscribe).isError());

		// Another user writes directly on the register, yet the subscriber gets a
		// KnowledgeChangeNotification over TCP naming the address.
		kor.setValue(root + "/watched", "someoneElse", "1");
		KnowledgeChangeNotification kcn = (KnowledgeChangeNotification) subscriber.next("KnowledgeChangeNotification", 5000);
		assertTrue(kcn.getAddresses().contains(root + "/watched"));

		Unsubscribe unsubscribe = new Unsubscribe();
		unsubscribe.setSubscriptionAddress(root + "/watched");
		unsubscribe.setUserId("subscriber");
		assertFalse(subscriber.request(unsubscribe).isError());
		kor.setValue(root + "/watched", "someoneElse", "2");
		// After unsubscribing, no notification arrives within one second.
		assertNull(subscriber.next("KnowledgeChangeNotification", 1000));
		subscriber.close();
	}

	@Test
	public void testTransactionsLockAndRelease() throws Exception {
		AgentClient client = client("locker");
		String address = root + "/account";
		kor.addNode(address, "/basic/number", "system");
		// The same cycle of start, refused write, release and accepted write runs once for each of
		// three ways to release the lock.
		Message[] releases = {new TACommit(), new TAAbort(), new UnlockSubtree()};
		((TACommit) releases[0]).setLockAddress(address);
		((TACommit) releases[0]).setUserId("locker");
		((TAAbort) releases[1]).setLockAddress(address);
		((TAAbort) releases[1]).setUserId("locker");
		((UnlockSubtree) releases[2]).setAddress(address);
		((UnlockSubtree) releases[2]).setUserId("locker");
		for (Message release : releases) {
			TAStart start = new TAStart();
			start.setLockAddress(address);
			start.setUserId("locker");
			assertFalse(client.request(start).isError());
			// While locker holds the lock another user's write is refused; after the release it is
			// accepted.
			assertTrue(client.request(set(address, "other", "1")).isError());
			// The class name is the assertion message, so a failure shows which release did not
			// work.
			assertFalse(release.getClass().getSimpleName(), client.request(release).isError());
			assertFalse(client.request(set(address, "other", "2")).isError());
		}
		TAStart start = new TAStart();
		start.setLockAddress(address);
		start.setUserId("locker");
		// This lock is never released by a message; after 1600 ms, past the 1000 ms lock timeout,
		// another user's write must succeed.
		client.request(start);
		Thread.sleep(1600);
		assertFalse(client.request(set(address, "other", "3")).isError());
		client.close();
	}

	@Test
	public void testSearchNodeTypeAnswersReadableAddresses() throws Exception {
		AgentClient client = client("searcher");
		kor.addNode(root + "/t1", "/test/sensor", "system");
		kor.addNode(root + "/t2", "/test/sensor", "system");
		// Without "*" among its readers, t2 is left out of the answer, so only t1 is listed.
		kor.removeReader(root + "/t2", "system", "*");
		SearchNodeType search = new SearchNodeType();
		search.setAddress(root);
		search.setNodeType("/test/sensor");
		search.setSearcherId("searcher");
		SearchNodeType answer = (SearchNodeType) client.request(search);
		assertEquals("[" + root + "/t1]", answer.getNodes().toString());
		client.close();
	}

	@Test
	public void testStoredModelBuildsNodes() throws Exception {
		AgentClient client = client("modeller");
		StoreNewModel store = new StoreNewModel();
		store.setModelId("/test/room");
		// The model describes a nodeGroup room with one number child, so building it under kitchen
		// must create kitchen/light.
		store.setModelXml("<room type=\"/system/nodeGroup\"><light type=\"/basic/number\"></light></room>");
		assertFalse(client.request(store).isError());
		kor.addSubtreeFromModelID(root + "/kitchen", "/test/room", "system");
		assertNotNull(kor.get(root + "/kitchen/light", "system"));
		client.close();
	}

	@Test
	public void testRequestAgentDataEntersAndUnregisterRemovesClient() throws Exception {
		AgentClient client = new AgentClient("visitor", agentPort);
		// The answer carries the agent's own id and ports, while the register holds the client's
		// own port.
		RequestAgentData answer = (RequestAgentData) client.request(client.describe(new RequestAgentData()));
		assertEquals(core.getMyAgentID(), answer.getAgentId());
		assertEquals(agentPort, answer.getTcpPort());
		assertEquals(agentPort, answer.getUdpPort());
		assertNotNull(answer.getIpv4Address());
		ClientRegister cr = AgentHandler.getInstance().getClientRegister();
		assertEquals(client.getPort(), (int) cr.getTransportTCPPort("visitor"));

		// UnregisterClient names the id and port; afterwards the client register no longer
		// contains the visitor.
		assertFalse(client.request(new UnregisterClient("visitor", client.getPort())).isError());
		assertFalse(cr.containsClient("visitor"));
		client.close();
	}
}
