package org.ellenix.transport.stream;

import java.io.IOException;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;

import javax.net.ssl.SSLException;

import org.ellenix.transport.IRawReceiver;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The main receiving connection class. Accepts new client connections in a while loop
 * and creates a new thread for each connecting client (multi-threaded).
 */
public class StreamServer implements Runnable, IMultiThreadCallback {

	/**
	 * Logging instance.
	 */
	private static final Logger LOGGER = LoggerFactory.getLogger(StreamServer.class);

	/**
	 * The server socket accepting client connections.
	 */
	private volatile ServerSocket serverSocket;


	/**
	 * This flag is set to true once no more connections shall be received.
	 */
	private boolean shutdown = false;


	/**
	 * The last received data of this socket.
	 */
	private byte[] lastReceivedData = null;

	/**
	 * The listener to the incoming message traffic.
	 */
	private IRawReceiver listener;


	/**
	 * Class constructor specifying only the IP address and port to receive traffic at.
	 * @param socketAddress The address where the StreamServer shall bind to.
	 * @throws IOException If an IOException is encountered.
	 */
	public StreamServer(final InetSocketAddress socketAddress) throws IOException {
		this(socketAddress, null);
	}

	/**
	 * Class constructor specifying the IP address, port and cipher suites.
	 * @param sAddress The address where the StreamServer shall bind to.
	 * @param reqCipherSuites Cipher suites, currently unused.
	 * @throws IOException If an IOException is encountered.
	 */
	public StreamServer(final InetSocketAddress sAddress, final String[] reqCipherSuites) throws IOException {
		// reqCipherSuites is not used, and the socket is a plain ServerSocket. Binding happens
		// here, so an address that is already taken fails at construction rather than in run().
		serverSocket = null;
		listener = null;
		try {
			serverSocket = new ServerSocket();
			serverSocket.bind(sAddress);
			LOGGER.info("Socket bound to {}", sAddress);
		} catch (BindException e) {
			// The bind address is appended so that the exception names which address failed.
			throw new BindException(e.getMessage() + " - " + sAddress);
		}
	}





	/**
	 * Sets this StreamServer to shutdown and not accept any more connection attempts.
	 * It will also close the ServerSocket.
	 * Please note that closed sockets cannot be reopened again, this instance is dead by then! (See {@link java.net.ServerSocket} details).
	 * Has no effect if the StreamServer has already been shutdown.
	 */
	public final void shutdown() {
		// The flag is set before closing. Closing makes the blocked accept() throw, and run() then
		// sees the flag and stops.
		shutdown = true;
		try {
			if (serverSocket != null) {
				serverSocket.close();
			}
		} catch (IOException e) {
			// A log entry is written only if the socket is still open after the failed close.
			if (!serverSocket.isClosed()) {
				LOGGER.debug("StreamServer socket could not be closed correctly.");
			}
		}
	}



	@Override
	public final void run() {
		while (!shutdown) {
			try {
				if (serverSocket != null && !serverSocket.isClosed()) {
					// accept() blocks until a client connects. Each connection gets its own daemon
					// thread, which this server keeps no reference to. Closing the server socket
					// therefore stops new accepts but leaves those threads reading.
					Thread t = new MultiStreamServerThread(serverSocket.accept(), this);
					t.setDaemon(true);
					t.start();
				} else {
					shutdown();
				}
			} catch (SSLException e) {
				LOGGER.warn("Encountered an SSLException while trying to accept client connections at the StreamServer, aborting its execution (This may be because no enabled cipher suites were configured): {}", e.getMessage(), e);
				shutdown();
			} catch (IOException e) {
				// Other accept failures on an open socket are ignored, and the loop waits for the
				// next client.
				if (serverSocket.isClosed()) {
					LOGGER.debug("Server socket was closed. No more connections will be accepted");
					shutdown = true;
				}
			}
		}

	}





	/* (non-Javadoc)
	 * @see org.ellenix.transport.stream.IMultiThreadCallback#receiveData(java.lang.Object, byte[])
	 */
	@Override
	public final void receiveData(Object sourceId, byte[] data) {
		// Null data is neither forwarded nor stored as the last received data.
		if (null == data) {
			return;
		}
		LOGGER.trace("Received callback from socket with {} bytes of data", data.length);
		if (listener != null) {
			// The listener gets its own copy, separate from the one kept in lastReceivedData.
			listener.receiveData(sourceId, data.clone());
		} else {
			LOGGER.warn("Received message but no listener registered, try calling setReceiveListener() before.");
		}
		// Data is recorded even when no listener is registered.
		lastReceivedData = data.clone();
	}


	/**
	 * Sets the listener that incoming data is forwarded to.
	 * @param receiver The listener to the incoming message traffic.
	 */
	public final void setReceiveListener(IRawReceiver receiver) {
		listener = receiver;
	}

	/**
	 * Returns the byte data that was returned with the last receiving.
	 * @return The byte buffer copy of the last received data, or null if nothing was received yet.
	 */
	public final byte[] getLastReceivedData() {
		if (lastReceivedData == null) {
			return null;
		}
		return lastReceivedData.clone();
	}

}
