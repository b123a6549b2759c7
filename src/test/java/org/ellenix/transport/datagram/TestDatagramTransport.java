/*
 * Tests that DatagramTransport carries a message larger than three of its fragments. The transport
 * listens on a free loopback port, a MockListener receives what arrives, and the test sends a
 * SetKnowledge to that same port. The payload the listener ends up with must deserialize to the
 * original value.
 */
package org.ellenix.transport.datagram;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.UUID;

import org.ellenix.messagehandler.MessageHandler;
import org.ellenix.messaging.types.SetKnowledge;
import org.ellenix.transport.EndpointIdentifier;
import org.ellenix.transport.MockListener;
import org.ellenix.transport.TransportAddress;
import org.junit.Test;

public class TestDatagramTransport {

	@Test
	public void testMessageLargerThanOneDatagramArrivesWhole() throws Exception {
		int port;
		// Binding port 0 lets the system pick a free port; the probe socket is closed before the
		// transport binds that port.
		try (DatagramSocket probe = new DatagramSocket(0)) {
			port = probe.getLocalPort();
		}
		InetAddress loopback = InetAddress.getByName("127.0.0.1");
		DatagramTransport dt = new DatagramTransport();
		MockListener listener = new MockListener();
		dt.registerReceiveCallBack(listener);
		EndpointIdentifier endpoint = new EndpointIdentifier();
		// The endpoint is the loopback interface at that port, so the transport receives what it
		// sends there.
		endpoint.setInterface(NetworkInterface.getByInetAddress(loopback));
		endpoint.setPort(port);
		dt.addConnectionEndpoint(endpoint);
		// The transport receives on its own thread; the listener's payload is written from there,
		// which is why MockListener's payload field is volatile.
		new Thread(dt).start();

		StringBuilder value = new StringBuilder();
		// 2000 UUIDs of 36 characters each give a 72000-character value.
		for (int i = 0; i < 2000; i++) {
			value.append(UUID.randomUUID());
		}
		SetKnowledge msg = new SetKnowledge();
		msg.setValue(value.toString());
		msg.setDestinationAddress(new TransportAddress(loopback, port));
		// More than three fragments of data, so at least four fragments must be sent and
		// reassembled.
		assertTrue(msg.getSerialized().length > 3 * DatagramTransport.FRAGMENT_SIZE);
		dt.send(msg);

		// Polls for up to 100 checks at 20 ms, about 2 seconds.
		for (int i = 0; i < 100 && listener.payload == null; i++) {
			Thread.sleep(20);
		}
		dt.shutdown();
		// The listener holds the reassembled bytes, which must deserialize to a message with the
		// same value.
		SetKnowledge received = (SetKnowledge) MessageHandler.deserializeFromByteArray(listener.payload);
		assertEquals(msg.getValue(), received.getValue());
	}
}
