/*
 * Sends a SetKnowledge message with a large random value over a real loopback datagram transport
 * and checks that the worker dispatcher gets an equal value back. The worker dispatcher and the
 * transport dispatcher each observe the message handler, and the handler observes both. A message
 * polled by the dispatcher's run loop goes out through them, and the received bytes return to its
 * update method, which records the last received message.
 */
package org.ellenix.messaging;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.UUID;

import junit.framework.TestCase;

import org.ellenix.messagehandler.MessageHandler;
import org.ellenix.messaging.types.SetKnowledge;
import org.ellenix.transport.EndpointIdentifier;
import org.ellenix.transport.ITransport;
import org.ellenix.transport.TransportAddress;
import org.ellenix.transport.datagram.DatagramTransport;
import org.ellenix.transport.dispatcher.TransportDispatcher;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class TestFragmentedMessage extends TestCase {

	private ITransport dt;
	private ITransport st;
	private WorkerDispatcher wd;
	private MessageHandler mh;
	private TransportDispatcher td;
	private NetworkInterface iface;

	@Before
	@Override
	public void setUp() throws Exception {

		iface = NetworkInterface.getByInetAddress(InetAddress
				.getByName("127.0.0.1"));
		dt = new DatagramTransport();
		st = new MockTransport();
		wd = new WorkerDispatcher();
		mh = new MessageHandler(null, null);
		td = new TransportDispatcher(dt, st);

		mh.addNewObserver(td);
		mh.addNewObserver(wd);
		td.addNewObserver(mh);
		wd.addNewObserver(mh);

		// The outgoing queue is only drained by run, so the dispatcher needs its own thread.
		new Thread(wd).start();
		new Thread(td).start();

		EndpointIdentifier endpoint = new EndpointIdentifier();
		endpoint.setInterface(iface);
		endpoint.setPort(6666);
		dt.addConnectionEndpoint(endpoint);
		Thread dtThread = new Thread(dt);
		dtThread.start();
	}
	
	@Test
	public void testSet() throws Exception{
		SetKnowledge msg = new SetKnowledge();
		StringBuilder sb = new StringBuilder();
		// 500 UUID strings of 36 characters each make an 18000-character value.
		for (int i=0;i<500;i++){
			sb.append(UUID.randomUUID().toString());
		}
		
		String payload = sb.toString();
		
		msg.setValue(payload);
		
		TransportAddress addr=new TransportAddress(
				InetAddress.getByName("127.0.0.1"),
				6666
				);
		msg.setDestinationAddress(addr);
		wd.send(msg);
		
		// Fixed wait for the loopback round trip; if delivery takes longer the assertions fail.
		Thread.sleep(500);
		
		Message deserialized = wd.getLastReceivedMessage();
		assertTrue(deserialized!=null);
		assertTrue(deserialized instanceof SetKnowledge);
		
		SetKnowledge rcv = (SetKnowledge) deserialized;
		
		assertEquals(msg.getValue(),rcv.getValue());
	}

	@After
	@Override
	public void tearDown() {
		td.shutDown();
		wd.shutdown();
	}

}
