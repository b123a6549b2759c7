package org.ellenix.transport.stream;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.ellenix.statistic.TrafficCounter;
import org.ellenix.transport.TransportAddress;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A scalable TCP socket based client.
 * Receiving is done using the StreamServer, sending is taken care of here.
 */
public class StreamClient {

	/**
	 * Logging instance.
	 */
	private static final Logger LOGGER = LoggerFactory.getLogger(StreamClient.class);

	/**
	 * A map used to store open sockets for later use with a destination socket address.
	 */
	private Map<InetSocketAddress, Socket> openSockets = new HashMap<InetSocketAddress, Socket>();


	/**
	 * Sends the given payload to the given destination (address and port).
	 * @param destination A TransportAddress containing a destination address and port. The port must be at
	 * least 1024 and can be 0xFFFF at most.
	 * @param payload The byte data to send.
	 * @return True if the method believes a successful sending, false if not.
	 */
	public final boolean send(final TransportAddress destination, final byte[] payload) {
		if (null == destination || null == payload) {
			LOGGER.debug("Message payload or destination was null, cannot send.");
			return false;
		}

		// check validity of given address/port and null-handling:
		if (destination.getIpAddress() == null || destination.getPort() == null || destination.getPort() < 1024 || destination.getPort() > 0xFFFF) {
			LOGGER.debug("Destination address or port null or invalid value, message wasn't sent");
			return false;
		}

		// local variables and/or working values:
		final InetAddress address = destination.getIpAddress();
		final int port = destination.getPort();
		final InetSocketAddress isa = new InetSocketAddress(address, port);
		Socket socket = null;

		// socket creation:
		try {
			// Lookup and connect happen under the map lock, so concurrent sends to one destination
			// share a single socket. Sends to other destinations wait while a connect is in
			// progress.
			synchronized (openSockets) {
				if (openSockets.containsKey(isa)) {
					socket = openSockets.get(isa);
				} else {
					socket = new Socket();
					socket.connect(isa);
					openSockets.put(isa, socket);
				}	
				// isClosed() is true only after a local close, for example by shutdown(). A peer
				// that has gone away is detected later, when the write fails.
				if (socket.isClosed()) {
					LOGGER.warn("Sending on socket {} failed trying to create a new one", socket);
					openSockets.remove(isa, socket);
					socket = new Socket();
					socket.connect(isa);
					openSockets.put(isa, socket);
				}
			}
		} catch (UnknownHostException e) {
			LOGGER.debug("Received Message with unknown host destination: {}", e.getMessage(), e);
			IOUtils.closeQuietly(socket);
			return false;
		} catch (IOException e) {
			LOGGER.trace("IOException on connection to {}:{}, trying to re-establish connection.", address, port, e);
			IOUtils.closeQuietly(socket);
			try {
				synchronized (openSockets) {
					// The failed socket is dropped from the cache so that later sends do not
					// receive it again; one that another thread stored meanwhile stays.
					openSockets.remove(isa, socket);
					socket = new Socket();
					socket.connect(isa);
					openSockets.put(isa, socket);
				}
			} catch (IOException e1) {
				IOUtils.closeQuietly(socket);
				LOGGER.debug("Couldn't create socket connection to {} even after fallback, reason: {}", isa, e1.getLocalizedMessage());
				return false;
			}
		}

		// big endian length prefix:
		LOGGER.trace("placing length as {} into byte buffer", payload.length);
		// Frame layout is a 4-byte big-endian length followed by the payload. A 300-byte payload
		// gets the prefix [0, 0, 1, 44].
		final byte[] prefix = ByteBuffer.allocate(4).putInt(payload.length).array();
		LOGGER.trace("prefix: {}, unwrapped: {}", Arrays.toString(prefix), ByteBuffer.wrap(prefix).getInt());
		// Prefix and payload are built into one array so that the whole frame goes out in a single
		// write.
		byte[] message = Arrays.copyOf(prefix, prefix.length + payload.length);
		System.arraycopy(payload, 0, message, prefix.length, payload.length);

		// data sending:
		OutputStream out;
		try {
			out = TrafficCounter.wrapOutputStream(socket.getOutputStream());
			LOGGER.trace("Sending {} bytes to {}:{}", message.length, address, port);
			out.write(message);
			out.flush();
		} catch (IOException e) {
			// ignore the error and try reconnecting:
			try {
				synchronized (openSockets) {
					openSockets.remove(isa, socket);
					IOUtils.closeQuietly(socket);
					socket = new Socket();
					socket.connect(isa);
					openSockets.put(isa, socket);
				}
			} catch (IOException e1) {
				LOGGER.warn("Failed to deliver message to {}:{} - {}", address, port, e1.getLocalizedMessage());
				IOUtils.closeQuietly(socket);
				return false;
			}

			// reconnect successful, try again:
			try {
				out = TrafficCounter.wrapOutputStream(socket.getOutputStream());
				LOGGER.trace("Sending {} bytes to {}:{}", message.length, address, port);
				out.write(message);
				out.flush();
			} catch (IOException e1) {
				LOGGER.warn("Failed to deliver message to {}:{} - {}", address, port, e1.getLocalizedMessage());
				synchronized (openSockets) {
					openSockets.remove(isa, socket);
				}
				IOUtils.closeQuietly(socket);
				return false;
			}
		}

		// A true result only means write and flush returned, not that the receiver read the
		// message.
		return true;
	}


	/**
	 * Needs to be called by the parent to close this client.
	 */
	public final void shutdown() {
		// Sockets are closed but stay in the map. A later send() finds them closed and reconnects.
		synchronized (openSockets) {
			if (!openSockets.isEmpty()) {
				for (Map.Entry<InetSocketAddress, Socket> entry : openSockets.entrySet()) {
					Socket socket = entry.getValue();
					if (!socket.isClosed()) {
						IOUtils.closeQuietly(socket);
					}
				}
			}	
		}
	}
}
