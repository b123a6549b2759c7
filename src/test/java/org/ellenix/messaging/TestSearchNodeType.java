/*
 * Tests SearchNodeType messages over a loopback datagram transport on port 6666, wired like the
 * other dispatcher tests: the message handler observes both dispatchers and both observe the
 * handler. One test sends four node entries and expects a received message of the same class with
 * the same node count. The other shows that a dispatcher with no observers and no running thread
 * never records a received message.
 */
package org.ellenix.messaging;

import java.io.IOException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

import junit.framework.TestCase;

import org.ellenix.exceptions.InvalidPortNumberException;
import org.ellenix.messagehandler.IMessageHandler;
import org.ellenix.messagehandler.MessageHandler;
import org.ellenix.messaging.types.SearchNodeType;
import org.ellenix.transport.EndpointIdentifier;
import org.ellenix.transport.TransportAddress;
import org.ellenix.transport.datagram.DatagramTransport;
import org.ellenix.transport.dispatcher.ITransportDispatcher;
import org.ellenix.transport.dispatcher.TransportDispatcher;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class TestSearchNodeType extends TestCase {

	private WorkerDispatcher wd;
	private ITransportDispatcher td;
	private IMessageHandler mh;
	private DatagramTransport dt;
	private MockTransport st;

	private NetworkInterface iface;
	
	private Integer port=6666;

	@Before
	@Override
	public void setUp() throws IOException {

		iface = NetworkInterface.getByInetAddress(InetAddress
				.getByName("127.0.0.1"));

		EndpointIdentifier endpoint = new EndpointIdentifier();
		endpoint.setInterface(iface);
		endpoint.setPort(port);

		dt = new DatagramTransport();
		st = new MockTransport();
		td = new TransportDispatcher(dt, st);
		wd = new WorkerDispatcher();
		mh = new MessageHandler(null, null);

		dt.addConnectionEndpoint(endpoint);

		td.addNewObserver(mh);
		wd.addNewObserver(mh);
		mh.addNewObserver(td);
		mh.addNewObserver(wd);

		new Thread(dt).start();
		Thread wdThread = new Thread(wd);
		wdThread.start();
		Thread tdThread = new Thread(td);
		tdThread.start();
	}

	@Test
	public void testSerialization() throws InterruptedException,
			NullPointerException, InvalidPortNumberException, UnknownHostException {
		
		SearchNodeType msg = new SearchNodeType();
		msg.setNodeType("asdf");
		List<String> nodes = new ArrayList<String>();
		// The fourth entry is a single space, so a blank node string is part of the count.
		nodes.add("/foo");nodes.add("/bar");nodes.add("/foo/bar");nodes.add(" ");
		msg.setNodes(nodes);
		msg.setDestinationAddress(new TransportAddress(InetAddress.getByName("127.0.0.1"), port));
		// A null destination id still goes out because wd has no handler references, and send
		// queues the message without resolving it.
		msg.setDestinationId(null);
		
		wd.send(msg);
		// Waits only 100 ms for the round trip before reading the last received message.
		Thread.sleep(100);
		Message receivedMessage = wd.getLastReceivedMessage();
		assertTrue(receivedMessage != null);
		assertEquals(receivedMessage.getClass(), msg.getClass());
		SearchNodeType rcv = (SearchNodeType) receivedMessage;
		assertEquals(msg.getNodes().size(), rcv.getNodes().size());
	}

	@Test
	public void testSendIsNoReception() {
		WorkerDispatcher unconnected = new WorkerDispatcher();
		// Without a thread running run and without observers, the message stays in the outgoing
		// queue and update is never called.
		unconnected.send(new SearchNodeType());
		assertNull(unconnected.getLastReceivedMessage());
		unconnected.shutdown();
	}

	@After
	@Override
	public void tearDown() {
		td.shutDown();
		wd.shutdown();
		mh.shutdown();
	}

}
