package org.ellenix.transport.stream;

import java.io.IOException;
import java.net.Socket;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import junit.framework.TestCase;

import org.junit.Test;

/**
 * Tests for the MultiStreamServerThread class.
 */
public class TestMultiStreamServerThread extends TestCase {

	/**
	 * Tests that an SSL socket is recognized as such.
	 * @throws IOException If an error appears.
	 */
	@Test
	public final void testSSLSocket() throws IOException {
		SSLSocketFactory ssf = (SSLSocketFactory) SSLSocketFactory.getDefault();
		SSLSocket socket = (SSLSocket) ssf.createSocket();
		// A null parent works here because run() is never started and isSSLSocket() only inspects
		// the socket type.
		MultiStreamServerThread msst = new MultiStreamServerThread(socket, null);
		assertTrue(msst.isSSLSocket());
	}
	
	
	/**
	 * Tests that a plain socket is not recognized as an SSL socket.
	 */
	@Test
	public final void testNonSSLSocket() {
		Socket socket = new Socket();
		// The socket is never connected. Only its type matters for this check.
		MultiStreamServerThread msst = new MultiStreamServerThread(socket, null);
		assertTrue(!msst.isSSLSocket());
	}
	
}
