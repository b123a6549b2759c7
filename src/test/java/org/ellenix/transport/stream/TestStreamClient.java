/*
 * Exercises StreamClient against a live StreamServer bound to loopback. One test sends 255 random
 * bytes and checks that the MockListener's payload equals them; the other checks that send refuses
 * a null payload. Each test binds its own port and starts the server on a thread before sending.
 */
package org.ellenix.transport.stream;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.Random;

import junit.framework.TestCase;

import org.ellenix.transport.MockListener;
import org.ellenix.transport.TransportAddress;
import org.junit.Test;

/**
 * Tests for the StreamClient class.
 */
public class TestStreamClient extends TestCase {

	/**
	 * Port offset for client testing.
	 */
	private static final int CLIENT_TESTING_PORT_OFFSET = 1250;
	

	/**
	 * Tests sending a TCP message.
	 * @throws InterruptedException If an error appears.
	 * @throws IOException If an error appears.
	 */
	@Test
	public final void testSendMessage() throws InterruptedException, IOException {
		// 6666 + 1250 gives port 7916, distinct from the 6667 used by the other test, so both
		// servers can bind in one run.
		int port = StreamTransport.DEFAULT_PORT + CLIENT_TESTING_PORT_OFFSET;
		InetSocketAddress isa = new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port);
		StreamServer server = new StreamServer(isa);
		MockListener receiver = new MockListener();
		server.setReceiveListener(receiver);
		new Thread(server).start();
		StreamClient client = new StreamClient();
		Random rnd = new Random();
		byte[] payload = new byte[255];
		rnd.nextBytes(payload);
		try {
			TransportAddress destination = new TransportAddress(isa.getAddress(), isa.getPort());
			// send puts a 4-byte big-endian length (255 here) in front of the payload, and the
			// server's reader thread uses it to reassemble the bytes.
			client.send(destination, payload);
		} catch (NullPointerException e) {
			e.printStackTrace();
		}

		// Delivery happens on the server's reader thread, so the test waits before reading
		// receiver.payload.
		Thread.sleep(50);

		byte[] rcvMsg =receiver.payload;
		assertTrue(rcvMsg != null);
		assertTrue(Arrays.equals(payload, rcvMsg));
		server.shutdown();
	}

	
	/**
	 * Tests sending an invalid payload.
	 * @throws IOException If a network error occurs.
	 */
	@Test
	public final void testSendInvalidMessage() throws IOException {
		int port = 6667;
		InetSocketAddress isa = new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port);
		StreamServer server = new StreamServer(isa);
		MockListener receiver = new MockListener();
		server.setReceiveListener(receiver);
		new Thread(server).start();
		StreamClient client = new StreamClient();
		byte[] payload = null;
		TransportAddress destination = null;
		try {
			destination = new TransportAddress(isa.getAddress(), isa.getPort());
			// The null check runs before any socket is opened, so send returns false without
			// connecting.
			assertTrue(!client.send(destination, payload));
			
		} catch (NullPointerException e) {
			e.printStackTrace();
		}
	}

}
