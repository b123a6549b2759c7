package org.ellenix.transport.stream;

import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.Arrays;

import javax.net.ssl.SSLSocket;

import org.apache.commons.io.IOUtils;
import org.ellenix.statistic.TrafficCounter;
import org.ellenix.transport.TransportAddress;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A thread reading byte data from a stream.
 * Returned byte data will then be forwarded to listeners on the StreamServer instance.
 */
public class MultiStreamServerThread extends Thread {

	/**
	 * Logging instance.
	 */
	private static final Logger LOGGER = LoggerFactory.getLogger(MultiStreamServerThread.class);

	/**
	 * Initial size of the payload buffer; it grows as more data actually arrives.
	 */
	private static final int INITIAL_BUFFER_SIZE = 8192;

	/**
	 * The socket that can be either a network socket or an SSL socket, depending on the desired function.
	 */
	private Socket socket = null;

	/**
	 * The parent stream server that is notified about data being received.
	 * Use the parent's 'receiveData' method to forward received data to whatever is behind the StreamServer facade.
	 */
	private final StreamServer parent;

	/**
	 * Creates a new server thread, receiving data on the given socket and forwarding it to the parent stream server.
	 * @param serverSocket A socket that is either an SSLSocket or a plain java socket to be used unencrypted.
	 * @param parentServer The parent stream server that is notified about data being received.
	 * Use the parent's 'receiveData' method to forward received data to whatever is behind the StreamServer facade.
	 */
	public MultiStreamServerThread(final Socket serverSocket, final StreamServer parentServer) {
		super("MultiStreamServerThread");
		setName("MultiStreamServerThread");
		this.socket = serverSocket;
		this.parent = parentServer;
	}


	@Override
	public final void run() {
		if (!socket.isClosed() && socket.isConnected()) {
			try {
				// always use a length prefix to delimit content:
				LOGGER.trace("Started new MultiStreamServerThread");
				final InputStream in = TrafficCounter.wrapInputStream(socket.getInputStream());
				while (!socket.isClosed() && socket.isConnected()) {

					/*************************************************************/
					/********************* Receive 4-byte prefix *****************/
					/*************************************************************/

					// 1. read 32-bit prefix:
					byte[] buf = new byte[4];
					// Reads the 4-byte length prefix that StreamClient writes in front of every
					// message, also when it arrives in pieces. Fewer than 4 bytes mean the peer
					// closed the connection, which ends this thread.
					int n = IOUtils.read(in, buf, 0, 4);
					if (n < 4) {
						LOGGER.trace("End of input stream reached, client probably closed the connection");
						return;
					}
					LOGGER.trace("prefix: {}", Arrays.toString(buf));
					// 2. use prefix to allocate the buffer for the message:
					ByteBuffer wrapped = ByteBuffer.wrap(buf);
					// The prefix is read as a big-endian int. For example, bytes [0, 0, 1, 44]
					// give 300.
					int expectedBytes = wrapped.getInt();
					LOGGER.trace("Expecting {} byte payload", expectedBytes);
					// A negative prefix cannot be a length, so the connection is abandoned instead
					// of allocating anything.
					if (expectedBytes < 0) {
						LOGGER.warn("Invalid length prefix {} received from {}:{}", expectedBytes, socket.getInetAddress(), socket.getPort());
						return;
					}
					// Allocation is capped at INITIAL_BUFFER_SIZE so that a large prefix reserves
					// memory only as bytes actually arrive. A prefix of 0 gives an empty array,
					// and an empty payload is still forwarded.
					byte[] payload = new byte[Math.min(expectedBytes, INITIAL_BUFFER_SIZE)];

					/*************************************************************/
					/********************* Receive actual payload ****************/
					/*************************************************************/

					// 3. fill the payload buffer
					int receivedBytes = 0;
					do {
						// The buffer grows only when it is full and still short of the announced
						// length. For a 20000-byte prefix it goes 8192, then 16384, then 20000.
						if (receivedBytes == payload.length && payload.length < expectedBytes) {
							// The doubling is done in long so it cannot overflow int before being
							// capped at expectedBytes.
							payload = Arrays.copyOf(payload, (int) Math.min((long) expectedBytes, 2L * payload.length));
						}
						n = in.read(payload, receivedBytes, (payload.length - receivedBytes));
						// If the stream ends mid-message, receivedBytes stays below expectedBytes,
						// so the check after the loop rejects the message.
						if (n < 0) {
							LOGGER.trace("End of stream reached while reading from ssl client");
							break;
						}
						if (receivedBytes + n > expectedBytes) {
							LOGGER.error("Received {} bytes from {}:{}, but header length field suggested {}, message will probably not be re-assembled correctly.", (receivedBytes + n), socket.getInetAddress(), socket.getPort(), expectedBytes);
							break;
						}
						receivedBytes += n;
						LOGGER.trace("Read {} bytes from {}", n, socket.getInetAddress());
					} while (receivedBytes < expectedBytes);

					// 4. validate by checking the prefix-line:
					if (receivedBytes == expectedBytes) {
						// 5. forward the message contents to the parent:
						try {
							TransportAddress ta = new TransportAddress(socket.getInetAddress(), socket.getPort());
							LOGGER.trace("Received: {} byte payload from {}", receivedBytes, ta);
							// The sender is identified by the remote address and port of this
							// socket. Each complete message is forwarded as its own array.
							parent.receiveData(ta, payload);
						} catch (NullPointerException e) {
							LOGGER.warn(e.getMessage());
						}
					} else {
						LOGGER.warn("Length-prefix didn't match actual message size ({} vs {})", expectedBytes, receivedBytes);
						// Returning ends the thread, so no further messages are read from this
						// connection.
						return;
					}
				}
				in.close();
			} catch (IOException e) {
				LOGGER.debug(e.getMessage());
				LOGGER.trace("", e);
			} finally {
				// the connection ends with this thread
				IOUtils.closeQuietly(socket);
			}
		}
	}


	/**
	 * Returns true if the underlying socket is an instance of the SSL socket type.
	 * @return True if it's an SSL socket, otherwise false.
	 */
	public final boolean isSSLSocket() {
		return socket instanceof SSLSocket;
	}

}
