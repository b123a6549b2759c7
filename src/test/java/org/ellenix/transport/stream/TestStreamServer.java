package org.ellenix.transport.stream;

import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Random;

import junit.framework.TestCase;

import org.ellenix.core.AgentClient;
import org.ellenix.transport.MockListener;
import org.ellenix.transport.TransportAddress;
import org.junit.Before;
import org.junit.Test;

/**
 * This test contains test cases for the class StreamServer. The tests performed are: correct
 * receiving of a message via the server, proper creation and handling of new threads and binding to
 * an already used port.
 */
public class TestStreamServer extends TestCase {
	private Socket socket;
	private int testPort;
	private Random rnd;
	// time that is waited for the server to process sent data
	private static final int SLEEP_TIMER = 20;
	private static final int RND_PORT_OFFSET_RANGE = 5000;

	/**
	 * Set up.
	 *
	 * @throws IOException the IO exception
	 */
	@Override
	@Before
	public final void setUp() throws IOException {
		rnd = new Random();
		testPort = StreamTransport.DEFAULT_PORT + rnd.nextInt(RND_PORT_OFFSET_RANGE);
	}

	/**
	 * Test receive via threads.
	 *
	 * @throws IOException the IO exception
	 * @throws InterruptedException the interrupted exception
	 */
	@Test
	public final void testReceiveViaThreads() throws IOException, InterruptedException {
		InetSocketAddress isa = new InetSocketAddress(InetAddress.getByName("127.0.0.1"), testPort++);
		StreamServer server = new StreamServer(isa);
		MockListener receiver = new MockListener();
		server.setReceiveListener(receiver);
		new Thread(server).start();
		socket = new Socket();
		socket.connect(isa);
		OutputStream out = socket.getOutputStream();

		byte[] payload = new byte[255];
		rnd.nextBytes(payload);
		byte[] prefix = ByteBuffer.allocate(4).putInt(payload.length).array();

		byte[] original = new byte[payload.length + prefix.length];
		System.arraycopy(prefix, 0, original, 0, prefix.length);
		System.arraycopy(payload, 0, original, prefix.length, payload.length);

		out.write(original);
		out.flush();

		// for blocking (synchronous) server
		Thread.sleep(SLEEP_TIMER);

		// Repeat above sending to check that repeated transmissions work
		out.write(original);
		out.flush();

		// for blocking (synchronous) server
		Thread.sleep(SLEEP_TIMER);

		byte[] rcvMsg = receiver.payload;
		assertTrue(rcvMsg != null);
		assertTrue(Arrays.equals(payload, rcvMsg));

		out.close();
		socket.close();
		server.shutdown();
	}

	/**
	 * A length prefix that arrives in pieces is read whole; one that is no length ends the
	 * connection from the server's side.
	 */
	@Test
	public final void testPrefixInPiecesAndEndAfterABadPrefix() throws Exception {
		InetSocketAddress isa = new InetSocketAddress(InetAddress.getByName("127.0.0.1"), AgentClient.freePort());
		StreamServer server = new StreamServer(isa);
		MockListener receiver = new MockListener();
		server.setReceiveListener(receiver);
		new Thread(server).start();
		socket = new Socket();
		socket.connect(isa);
		socket.setTcpNoDelay(true);
		OutputStream out = socket.getOutputStream();
		out.write(new byte[] {0, 0});
		out.flush();
		Thread.sleep(SLEEP_TIMER * 5);
		out.write(new byte[] {0, 2, 7, 9});
		out.flush();
		Thread.sleep(SLEEP_TIMER * 5);
		assertTrue(Arrays.equals(new byte[] {7, 9}, receiver.payload));

		out.write(new byte[] {-1, -1, -1, -1});
		out.flush();
		socket.setSoTimeout(2000);
		assertEquals(-1, socket.getInputStream().read());
		socket.close();
		server.shutdown();
	}

	/**
	 * This test checks if a connection to an already bound port/ already existing server throws a
	 * BindException. It should do so, because a port should only be bound once!
	 *
	 * @throws UnknownHostException the unknown host exception
	 * @throws BindException is expected
	 */
	@Test
	public final void testAlreadyUsedBind() throws UnknownHostException, BindException {
		StreamServer server1 = null;
		StreamServer server2 = null;
		try {
			InetSocketAddress isa = new InetSocketAddress(InetAddress.getByName("127.0.0.1"),
					++testPort);
			server1 = new StreamServer(isa);
			// try to bind a already used address / port
			isa = new InetSocketAddress(InetAddress.getByName("127.0.0.1"), testPort);
			server2 = new StreamServer(isa);
			fail("Exception not thrown as expected");

		} catch (IOException e) {
			System.out.println("This exception is thrown correctly.");
		} finally {
			if (server1 != null) {
				server1.shutdown();
			}
			if (server2 != null) {
				server2.shutdown();
			}

		}
	}

	/**
	 * Tests whether a large message (65535 byte) is transmitted correctly.
	 *
	 * @throws InterruptedException the interrupted exception
	 * @throws IOException the IO exception
	 */
	@Test
	public final void testLargeMessage() throws InterruptedException, IOException {
		InetSocketAddress isa = new InetSocketAddress(InetAddress.getByName("127.0.0.1"),
				testPort + 2);
		StreamServer server = new StreamServer(isa);
		StreamClient client = new StreamClient();
		MockListener receiver = new MockListener();
		server.setReceiveListener(receiver);
		new Thread(server).start();
		Thread.sleep(SLEEP_TIMER * 5);

		Random rnd = new Random();

		byte[] payload = new byte[65535];
		rnd.nextBytes(payload);

		try {
			TransportAddress destination = new TransportAddress(isa.getAddress(), isa.getPort());
			client.send(destination, payload);
		} catch (NullPointerException e) {
			e.printStackTrace();
		}

		Thread.sleep(SLEEP_TIMER * 5);
		byte[] rcvMsg = receiver.payload;
		assertTrue(payload != null);
		assertTrue(Arrays.equals(payload, rcvMsg));
	}
}
