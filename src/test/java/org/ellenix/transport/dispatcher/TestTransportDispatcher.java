/*
 * Checks that the dispatcher picks one transport per message from its destination, and sends
 * nothing when that transport was not supplied.
 */
package org.ellenix.transport.dispatcher;

import static org.junit.Assert.assertEquals;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

import org.ellenix.messaging.Message;
import org.ellenix.messaging.MockMessage;
import org.ellenix.messaging.MockTransport;
import org.ellenix.transport.TransportAddress;
import org.junit.Test;

public class TestTransportDispatcher {

	/**
	 * Order in which the mock transports received a send; JUnit 4 makes a new instance per test,
	 * so the list starts empty each time.
	 */
	private final List<String> sentBy = new ArrayList<String>();

	private MockTransport recording(final String name) {
		return new MockTransport() {
			@Override
			public void send(final Message msg) {
				sentBy.add(name);
			}
		};
	}

	@Test
	public void testRoutesByDestination() throws Exception {
		TransportDispatcher td = new TransportDispatcher(recording("datagram"), recording("stream"),
				recording("osgi"));
		TransportAddress unicast = new TransportAddress(InetAddress.getByName("127.0.0.1"), 6666);

		Message osgi = new MockMessage();
		// A name-only address, with no host or port, is expected to go to the osgi transport.
		osgi.setDestinationAddress(new TransportAddress("org.ellenix.ConnectorBundle_1.0.0"));
		td.send(osgi);
		Message broadcast = new MockMessage();
		// The BROADCAST id takes precedence over the unicast address, so this goes to datagram
		// while the address alone goes to stream.
		broadcast.setDestinationId("BROADCAST");
		broadcast.setDestinationAddress(unicast);
		td.send(broadcast);
		Message direct = new MockMessage();
		direct.setDestinationAddress(unicast);
		td.send(direct);

		assertEquals("[osgi, datagram, stream]", sentBy.toString());
	}

	@Test
	public void testMessageWithoutItsTransportIsDropped() throws Exception {
		Message osgi = new MockMessage();
		osgi.setDestinationAddress(new TransportAddress("org.ellenix.ConnectorBundle_1.0.0"));
		// Without an osgi transport, the name-only address reaches neither of the other two.
		new TransportDispatcher(recording("datagram"), recording("stream")).send(osgi);
		Message broadcast = new MockMessage();
		broadcast.setDestinationId("BROADCAST");
		broadcast.setDestinationAddress(new TransportAddress(InetAddress.getByName("127.0.0.1"), 6666));
		new TransportDispatcher(recording("osgi")).send(broadcast);
		assertEquals("[]", sentBy.toString());
	}
}
