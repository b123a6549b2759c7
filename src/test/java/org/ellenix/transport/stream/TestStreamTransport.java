package org.ellenix.transport.stream;

import java.io.IOException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.UnknownHostException;

import org.ellenix.core.AgentClient;
import org.ellenix.messaging.Message;
import org.ellenix.messaging.MockMessage;
import org.ellenix.transport.EndpointIdentifier;
import org.ellenix.transport.MockListener;
import org.ellenix.transport.TransportAddress;
import org.junit.Assert;
import org.junit.Test;

/**
 * This class contains test cases for the class StreamTransport. It tests: setting of connection
 * endpoints and the send method. In the send test cases it is tested whether the send() method
 * really sets the message in byte array and sends the array.
 */
public class TestStreamTransport {

	private static final int DEFAULT_TEST_PORT = 22345;
	private static final int INVALID_TEST_PORT = 999999;
	private static final int SLEEP_TIMER = 100;

	/**
	 * This test checks whether connection endpoints are only added in the correct cases.
	 *
	 * @throws IOException Signals that an I/O exception has occurred.
	 */
	@Test
	public final void testConnectionEndpoint() throws IOException {
		StreamTransport transport = new StreamTransport();

		// the first add should not work, because no receive callback is registered yet, so
		// the connected IDs should not contain the ID
		EndpointIdentifier identifier = new EndpointIdentifier();
		identifier.setInterface(NetworkInterface.getByInetAddress(InetAddress.getByName("127.0.0.1")));
		identifier.setPort(DEFAULT_TEST_PORT);
		transport.addConnectionEndpoint(identifier);
		Assert.assertFalse(transport.getConnectedIdentifiers().contains(identifier));

		MockListener receiver = new MockListener();
		transport.registerReceiveCallBack(receiver);
		identifier
				.setInterface(NetworkInterface.getByInetAddress(InetAddress.getByName("127.0.0.1")));
		identifier.setPort(DEFAULT_TEST_PORT);
		transport.addConnectionEndpoint(identifier);
		Assert.assertTrue(transport.getConnectedIdentifiers().contains(identifier));

		// test exception if Port is wrong and also if Interface is wrong
		identifier = new EndpointIdentifier();
		identifier
				.setInterface(NetworkInterface.getByInetAddress(InetAddress.getByName("127.0.0.1")));
		identifier.setPort(INVALID_TEST_PORT);
		try {
			transport.addConnectionEndpoint(identifier);
			Assert.assertFalse(transport.getConnectedIdentifiers().contains(identifier));
		} catch (RuntimeException e) {
			System.out.println("This exception is expected: " + e.getMessage());
		}

		identifier = new EndpointIdentifier();
		identifier.setInterface(null);
		identifier.setPort(DEFAULT_TEST_PORT);
		try {
			transport.addConnectionEndpoint(identifier);
			Assert.assertFalse(transport.getConnectedIdentifiers().contains(identifier));
		} catch (RuntimeException e) {
			System.out.println("This exception is expected: " + e.getMessage());
		}

		transport.shutdown();
	}

	/**
	 * After shutdown() every server started for an endpoint is closed, so that a new transport
	 * binds the same endpoint and port at once (once the closed servers' threads have left accept).
	 */
	@Test
	public final void testShutdownFreesEveryServerOfTheEndpoint() throws IOException, InterruptedException {
		EndpointIdentifier identifier = new EndpointIdentifier();
		identifier.setInterface(NetworkInterface.getByInetAddress(InetAddress.getByName("127.0.0.1")));
		identifier.setPort(AgentClient.freePort());
		for (int i = 0; i < 2; i++) {
			StreamTransport transport = new StreamTransport();
			transport.registerReceiveCallBack(new MockListener());
			transport.addConnectionEndpoint(identifier);
			Assert.assertTrue(transport.getConnectedIdentifiers().contains(identifier));
			transport.shutdown();
			Thread.sleep(SLEEP_TIMER);
		}
	}

	/**
	 * This test tests the error counter for the correct cases. It is checked if the error counter
	 * is increased by faulty usages of send() correctly.
	 *
	 * @throws InterruptedException the interrupted exception
	 * @throws UnknownHostException the unknown host exception
	 */
	@Test
	public final void testSend() throws InterruptedException, UnknownHostException {
		StreamTransport transport = new StreamTransport();
		MockListener receiver = new MockListener();
		transport.registerReceiveCallBack(receiver);
		new Thread(transport).start();

		// test if: If the msg is null, a NullPointerException should be called
		// within send, therefore we check if the message counter is
		// increased after the exception is thrown
		int errors = transport.getMessageErrorCount();
		try {
			transport.send(null);
		} catch (Exception e) {
			// if this exception occurs, the test case failed
			Assert.fail("Unexpected exception was thrown.");
		}
		Assert.assertTrue(errors < transport.getMessageErrorCount());

		Thread.sleep(SLEEP_TIMER / 2);

		// test if: In the send() method, the destinationAddress address of the
		// message is tried to be read (which throws nullPointerException).
		// So we check if the message counter is increased after this is tried
		// to be read. Otherwise the test case failed.
		errors = transport.getMessageErrorCount();
		Message msg = new MockMessage();
		msg.setDestinationAddress(null);
		try {
			transport.send(msg);
		} catch (Exception e) {
			// if this exception occurs, the test case failed
			Assert.fail("Unexpected exception was thrown.");
		}
		Thread.sleep(SLEEP_TIMER);
		Assert.assertTrue(errors < transport.getMessageErrorCount());

		// test if: A message with a non UDPAddress (interface address) is sent,
		// only UDPAddresses are excepted.
		// So we check if the message counter is not increased after this is
		// tried
		// to be sent. Otherwise the test case failed.
		errors = transport.getMessageErrorCount();
		msg.setDestinationAddress(new TransportAddress(InetAddress.getByName("127.0.0.1")));
		try {
			transport.send(msg);
		} catch (Exception e) {
			// if this exception occurs, the test case failed
			Assert.fail("Unexpected exception was thrown.");
		}
		Assert.assertTrue(errors == transport.getMessageErrorCount());
		transport.shutdown();
	}

	/**
	 * This test checks whether if shutdown is called again, an exception is thrown. It's not, so the
	 * test is correct.
	 */
	@Test
	public final void testShutdown() {
		StreamTransport transport = new StreamTransport();
		new Thread(transport).start();
		try {
			transport.shutdown();
			transport.shutdown();
		} catch (RuntimeException e) {
			Assert.fail("Unexpected exception occured.");
		}
	}

}
