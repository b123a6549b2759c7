/*
 * Tests that each message type keeps its fields through a serialize and deserialize cycle.
 * roundTrip turns a message into bytes with getSerialized and parses them back with
 * MessageHandler.deserializeFromByteArray, then checks the class and id. The values include XML
 * markup, quotes and ampersands, so escaping is exercised as well. Two further tests check that a
 * client known only by its IPv4 address can still be sent to, and that a packet whose XML lacks a
 * whole message is parsed to null.
 */
package org.ellenix.messaging;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.net.InetAddress;
import java.util.Arrays;

import org.ellenix.kor.KnowledgeObjectRegister;
import org.ellenix.kor.clientregister.ClientRegister;
import org.ellenix.messagehandler.MessageHandler;
import org.ellenix.messaging.types.GetKnowledge;
import org.ellenix.messaging.types.Handshake;
import org.ellenix.messaging.types.KORUpdateRequest;
import org.ellenix.messaging.types.KnowledgeChangeNotification;
import org.ellenix.messaging.types.Ping;
import org.ellenix.messaging.types.RegisterService;
import org.ellenix.messaging.types.RegisterVirtualNode;
import org.ellenix.messaging.types.RemoteKORUpdate;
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
import org.ellenix.utils.CryptoUtils;
import org.junit.Test;

/**
 * Every message type keeps its fields through serializeToByteArray and deserializeFromByteArray.
 */
public class TestMessageSerialization {

	/**
	 * The unchecked cast holds because the class of the result was just compared with the
	 * original's.
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Message> T roundTrip(final T msg) {
		// Runs the full path from getSerialized to deserializeFromByteArray; any field a type
		// fails to write or read shows up in the caller's comparisons.
		final Message result = MessageHandler.deserializeFromByteArray(msg.getSerialized());
		assertEquals(msg.getClass(), result.getClass());
		assertEquals(msg.getId(), result.getId());
		return (T) result;
	}

	@Test
	public void testEnvelopeAndTypesSurviveRoundTrip() throws Exception {
		SetKnowledge set = new SetKnowledge();
		set.setAddress("/a/b");
		// The value contains "]]>", the sequence that ends an XML CDATA section, so it has to
		// survive escaping.
		set.setValue("<x>]]></x>");
		set.setUserId("u");
		set.setError(true);
		// Quotes, an end tag and an ampersand in the error message check that text fields are
		// escaped.
		set.setErrorMessage("refused: end tag \"</a>\" & more");
		set.setResponse(true);
		// The envelope fields also carry < and &, so they are escaped independently of the
		// type-specific content.
		set.setSourceId("s<r&c");
		set.setDestinationId("d<s&t");
		set.setGroupId("g<&");
		set.setAccessId("a<c&c");
		set.setExpirationTime(1234L);
		SetKnowledge set2 = roundTrip(set);
		assertEquals("<x>]]></x>", set2.getValue());
		assertEquals("/a/b", set2.getAddress());
		assertEquals("u", set2.getUserId());
		assertTrue(set2.isError() && set2.isResponse());
		assertEquals("refused: end tag \"</a>\" & more", set2.getErrorMessage());
		// Joins all envelope fields with "|" so one assertion covers them; for example, expiration
		// 1234 must come back as 1234.
		assertEquals("s<r&c|d<s&t|g<&|a<c&c|1234", set2.getSourceId() + "|" + set2.getDestinationId() + "|"
				+ set2.getGroupId() + "|" + set2.getAccessId() + "|" + set2.getExpirationTime());

		RemoveKnowledge remove = new RemoveKnowledge();
		remove.setAddress("/r");
		remove.setUserId("u");
		// Each roundTrip call parses afresh, so both fields are read from separate
		// deserializations of the same bytes.
		assertEquals("/r u", roundTrip(remove).getAddress() + " " + roundTrip(remove).getUserId());

		GetKnowledge get = new GetKnowledge();
		get.setAddress("/g");
		get.setUserId("u");
		get.setValue("<x>]]></x>");
		GetKnowledge get2 = roundTrip(get);
		assertEquals("/g u <x>]]></x>", get2.getAddress() + " " + get2.getUserId() + " " + get2.getValue());
		RegisterService service = new RegisterService();
		service.setModelId("/m");
		service.setAddress("/a/s");
		assertEquals("/m /a/s", roundTrip(service).getModelId() + " " + roundTrip(service).getAddress());
		RegisterVirtualNode node = new RegisterVirtualNode();
		node.setAddress("/a/s/n");
		assertEquals("/a/s/n", roundTrip(node).getAddress());

		SearchNodeType search = new SearchNodeType();
		search.setAddress("/s");
		search.setNodeType("/t");
		search.setSearcherId("u");
		search.setNodes(Arrays.asList("/a", "/b"));
		SearchNodeType search2 = roundTrip(search);
		assertEquals("/s /t u [/a, /b]", search2.getAddress() + " " + search2.getNodeType() + " "
				+ search2.getSearcherId() + " " + search2.getNodes());

		StoreNewModel store = new StoreNewModel();
		store.setModelId("/m");
		store.setModelXml("<m type=\"/basic/text\"/>");
		assertEquals(store.getModelXml(), roundTrip(store).getModelXml());

		Subscribe subscribe = new Subscribe();
		subscribe.setSubscriptionAddress("/s");
		subscribe.setUserId("u");
		assertEquals("/s u", roundTrip(subscribe).getSubscriptionAddress() + " " + roundTrip(subscribe).getUserId());
		Unsubscribe unsubscribe = new Unsubscribe();
		unsubscribe.setSubscriptionAddress("/s");
		unsubscribe.setUserId("u");
		assertEquals("/s u", roundTrip(unsubscribe).getSubscriptionAddress() + " " + roundTrip(unsubscribe).getUserId());

		TAStart start = new TAStart();
		start.setLockAddress("/l");
		start.setUserId("u");
		assertEquals("/l u", roundTrip(start).getLockAddress() + " " + roundTrip(start).getUserId());
		TACommit commit = new TACommit();
		commit.setLockAddress("/l");
		commit.setUserId("u");
		assertEquals("/l u", roundTrip(commit).getLockAddress() + " " + roundTrip(commit).getUserId());
		TAAbort abort = new TAAbort();
		abort.setLockAddress("/l");
		abort.setUserId("u");
		assertEquals("/l u", roundTrip(abort).getLockAddress() + " " + roundTrip(abort).getUserId());
		UnlockSubtree unlock = new UnlockSubtree();
		unlock.setAddress("/l");
		unlock.setUserId("u");
		assertEquals("/l u", roundTrip(unlock).getAddress() + " " + roundTrip(unlock).getUserId());

		// The constructor takes the client id and its port, and the assertion expects both back as
		// "c 7".
		UnregisterClient unregister = new UnregisterClient("c", 7);
		assertEquals("c 7", roundTrip(unregister).getClientId() + " " + roundTrip(unregister).getClientPort());

		KnowledgeChangeNotification kcn = new KnowledgeChangeNotification();
		kcn.setChangedAddress(Arrays.asList("/a", "/b"));
		assertEquals(kcn.getAddresses(), roundTrip(kcn).getAddresses());

		RemoteKORUpdate update = new RemoteKORUpdate();
		update.setExpectedIdBeforeUpdate(3);
		update.setIdAfterUpdate(5);
		// The update XML is itself markup, which must be restored unchanged inside the message.
		update.setKORUpdateXML("<serializedNodeSet><a fullAddress=\"/a\"></a></serializedNodeSet>");
		RemoteKORUpdate update2 = roundTrip(update);
		assertEquals("3 5 " + update.getKORUpdateXML(), update2.getExpectedIdBeforeUpdate() + " "
				+ update2.getIdAfterUpdate() + " " + update2.getKORUpdateXML());

		Ping ping = new Ping();
		ping.setIdAfterUpdate(9);
		ping.setHashPrefix("h");
		assertEquals("9 h", roundTrip(ping).getIdAfterUpdate() + " " + roundTrip(ping).getHashPrefix());

		KORUpdateRequest request = new KORUpdateRequest();
		request.setStructureUpdateReference(4);
		assertEquals(4, roundTrip(request).getStructureUpdateReference());

		// A Handshake typed as its base class RequestAgentData; roundTrip must still restore the
		// subclass.
		RequestAgentData data = new Handshake();
		data.setAgentId("agent_1");
		// The cast holds because a dotted four-part literal resolves to an Inet4Address.
		data.setIpv4Address((java.net.Inet4Address) InetAddress.getByName("10.0.0.1"));
		data.setTcpPort(6666);
		data.setSymKey(CryptoUtils.generateSymmetricKey());
		RequestAgentData data2 = roundTrip(data);
		assertEquals("agent_1 /10.0.0.1 6666", data2.getAgentId() + " " + data2.getIpv4Address() + " "
				+ data2.getTcpPort());
		// Keys are compared by their encoded bytes, since the restored key is a different object.
		assertArrayEquals(data.getSymKey().getEncoded(), data2.getSymKey().getEncoded());
	}

	@Test
	public void testSendToAClientWithoutAPort() throws Exception {
		// Client "c" gets only an IPv4 address and no port; sending to it must still fill in the
		// destination address with that IP.
		ClientRegister register = new ClientRegister("clientRegister", new KnowledgeObjectRegister("base"));
		register.setTransportIPv4Address("c", (java.net.Inet4Address) InetAddress.getByName("127.0.0.1"));
		SetKnowledge set = new SetKnowledge();
		set.setDestinationId("c");
		new MessageHandler(null, register).send(set);
		assertEquals(InetAddress.getByName("127.0.0.1"), set.getDestinationAddress().getIpAddress());
	}

	@Test
	public void testPacketWithoutAWholeMessageGivesNull() throws Exception {
		// The first 10 bytes of a real serialized message serve as the leading bytes of each test
		// packet, so only the XML part differs.
		byte[] header = Arrays.copyOf(new SetKnowledge().getSerialized(), 10);
		// One body names a class that is not a message type, the other has an id but no type; both
		// must parse to null rather than throw.
		for (String xml : new String[] {"<message><type>java.util.ArrayList</type></message>",
				"<message><id>1</id></message>"}) {
			byte[] body = xml.getBytes("UTF-8");
			byte[] packet = Arrays.copyOf(header, header.length + body.length);
			System.arraycopy(body, 0, packet, header.length, body.length);
			assertNull(xml, MessageHandler.deserializeFromByteArray(packet));
		}
	}
}
