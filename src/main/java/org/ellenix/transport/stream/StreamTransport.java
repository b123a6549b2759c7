package org.ellenix.transport.stream;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;

import org.ellenix.exceptions.IllegalEndpointIdentifierException;
import org.ellenix.messaging.Message;
import org.ellenix.transport.EndpointIdentifier;
import org.ellenix.transport.IRawReceiver;
import org.ellenix.transport.ITransport;
import org.ellenix.utils.NetInterfaces;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * An abstraction transport layer for incoming and outgoing messages using the {@link StreamClient} and {@link StreamServer} classes.
 * Messages are asynchronously sent over a empty-check of the LinkedBlockingQueue. Every time the queue is not empty, all messages
 * in there will be sent consecutively.
 * Data received through this class is using the IRawReceiver interface to forward it to the connected layer.
 * Data is sent using the StreamClient class.
 */
public class StreamTransport implements ITransport {

	/**
	 * A map attaching the StreamServer instances started for each connected endpoint, allowing to identify them to remove them.
	 * If you like to know the ports currently opened by the StreamTransport instance, just call the 
	 * {@link StreamTransport#getBoundSocketAddresses} method. Note that it will return the given unsorted list of InetSocketAddress instances
	 * that represent the ports bound when calling addConnectionEndpoint().
	 */
	private final Map<EndpointIdentifier, List<StreamServer>> servers;

	/**
	 * Logging instance.
	 */
	private static final Logger LOGGER = LoggerFactory.getLogger(StreamTransport.class);

	/**
	 * Time in milliseconds to wait between queue checks.
	 */
	public static final int DEFAULT_CHECK_QUEUE_SLEEP = 10;

	/**
	 * The default queue size of the LinkedBlockingQueue when sending messages to other remote hosts.
	 */
	public static final int DEFAULT_QUEUE_CAPACITY = Integer.MAX_VALUE;

	/**
	 * Default port.
	 */
	public static final int DEFAULT_PORT = 6666;

	/**
	 * The message queue storing the messages to send.
	 */
	private final LinkedBlockingQueue<Message> queue;

	/**
	 * The client to send with, provides the send(TransportAddress, byte[]) for sending raw data.
	 */
	private final StreamClient client;

	/**
	 * Flag indicating whether the thread should return and end it's execution or not, see run().
	 */
	private boolean shutdown;

	/**
	 * Counts the number of erroneous messages.
	 */
	private int messageErrorCount;
	
	/**
	 * The listener to the incoming message traffic.
	 */
	private IRawReceiver listener;
	
	/**
	 * A list of cipher suites for enabling them on the internal StreamServer instances.
	 */
	private String[] cipherSuites;

	/**
	 * A list containing all socket addresses that were currently opened within this StreamTransport instance.
	 */
	private final List<InetSocketAddress> boundSocketAddresses = Collections.synchronizedList(new LinkedList<InetSocketAddress>());


	/**
	 * Constructs the {@link StreamTransport} that will internally use a {@link StreamClient} instance to send the messages.
	 * The method {@link #addConnectionEndpoint(EndpointIdentifier)} can be called for several EndpointIdentifiers
	 * and puts in new server sockets that are bound to this identifier.
	 */
	public StreamTransport() {
		servers = Collections.synchronizedMap(new HashMap<EndpointIdentifier, List<StreamServer>>());
		// With capacity Integer.MAX_VALUE, offer() fails only once that many messages are waiting.
		queue = new LinkedBlockingQueue<Message>(DEFAULT_QUEUE_CAPACITY);
		client = new StreamClient();
		shutdown = false;
		listener = null;
		messageErrorCount = 0;
	}


	
	
	@Override
	public final void addConnectionEndpoint(EndpointIdentifier identifier) throws IOException {
		// Without a listener, the endpoint is skipped with a warning and no exception.
		if (listener == null) {
			LOGGER.warn("No listener registered. Call registerReceiveCallback() prior to addConnectionEndpoint()");
			return;
		}
		NetworkInterface iface = identifier.getInterface();
		Integer port = identifier.getPort();
		if (iface == null) {
			throw new IllegalEndpointIdentifierException("Interface-name was null or empty");
		}


		InetSocketAddress socket = null; //defined here for exception processing in case it gets thrown

		try {
			for (InetAddress adr : NetInterfaces.getInterfaceInetAddresses(iface, false)) {

				socket = new InetSocketAddress(adr, port);
				// Addresses that are already bound are skipped, so repeated calls do not fail on
				// bind.
				if (boundSocketAddresses.contains(socket)) {
					LOGGER.info("The socket {} for endpoint identifier {} was already added!", socket, identifier);
					continue;
				}
				StreamServer server = new StreamServer(socket, cipherSuites);
				server.setReceiveListener(listener);
				Thread t = new Thread(server);
				t.setName("StreamServer");
				t.setDaemon(true);
				t.start();
				synchronized (servers) {
					servers.computeIfAbsent(identifier, k -> new ArrayList<StreamServer>()).add(server);
				}
				boundSocketAddresses.add(socket);
			}


			// also bind the loopback sockets:
			InetSocketAddress lo4Socket = new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port);
			if (!boundSocketAddresses.contains(lo4Socket)) {
					// Loopback servers are created without cipher suites.
					StreamServer server = new StreamServer(lo4Socket);
					server.setReceiveListener(listener);
					Thread t = new Thread(server);
					t.setName("StreamServer_lo4");
					t.setDaemon(true);
					t.start();
					synchronized (servers) {
						servers.computeIfAbsent(identifier, k -> new ArrayList<StreamServer>()).add(server);
					}
					boundSocketAddresses.add(lo4Socket);
			}

			InetSocketAddress lo6Socket = new InetSocketAddress(InetAddress.getByName("::1"), port);
			if (!boundSocketAddresses.contains(lo6Socket)) {
					StreamServer server = new StreamServer(lo6Socket);
					server.setReceiveListener(listener);
					Thread t = new Thread(server);
					t.setName("StreamServer_lo6");
					t.setDaemon(true);
					t.start();
					synchronized (servers) {
						servers.computeIfAbsent(identifier, k -> new ArrayList<StreamServer>()).add(server);
					}
					boundSocketAddresses.add(lo6Socket);
			}
		} catch (IllegalArgumentException e) {
			// An IllegalArgumentException, for instance from a port outside 0 to 65535, is logged
			// and swallowed. An IOException is rethrown after cleanup.
			LOGGER.warn("Connection endpoint {} was not added: {}", socket, e.getMessage(), e);
			closeAllSockets(identifier);
		} catch (UnknownHostException e) {
			LOGGER.warn("Couldn't bind loopback socket", e.getMessage());
			closeAllSockets(identifier);
		} catch (IOException e) {
			closeAllSockets(identifier);
			// after closing all sockets quietly we now do pass any exceptions on to the caller:
			throw e;
		}
	}

	
	/**
	 * Takes the given endpoint identifier and shuts down the servers registered for this endpoint, unless they have been removed already.
	 * @param identifier The endpoint that identifies the sockets.
	 */
	private void closeAllSockets(EndpointIdentifier identifier) {
		synchronized (servers) {
			if (servers != null && !servers.isEmpty()) {
				List<StreamServer> endpointServers = servers.remove(identifier);
				if (endpointServers != null) {
					endpointServers.forEach(StreamServer::shutdown);
				}
			}
		}
	}



	@Override
	public final void registerReceiveCallBack(final IRawReceiver receiver) {
		listener = receiver;
	}


	@Override
	public final void send(final Message msg) {
		// some data checks:
		if (msg == null || msg.getDestinationAddress() == null) {
			LOGGER.warn("Message or destination address was null, cannot send");
			messageErrorCount++;
			return;
		}
		// Push the message into the queue, the run() method will manage actually sending the message:
		LOGGER.trace("StreamTransport received a message, pushing it into queue.");
		// offer() never blocks the caller. Actual sending happens in run().
		boolean isQueued = queue.offer(msg);
		if (!isQueued) {
			messageErrorCount++;
			LOGGER.warn("Error trying to put a message into the LinkedBlockingQueue");
		}
	}

	@Override
	public final void run() {
		while (!shutdown) {
			Message msg = null;

			// The queue is drained and then the loop sleeps for DEFAULT_CHECK_QUEUE_SLEEP ms. When
			// idle, the shutdown flag is checked at least every 10 ms.
			while (!queue.isEmpty()) {
				// send another message if there is one:
				LOGGER.trace("Polling message from queue");
				msg = queue.poll();
				if (msg != null) {
					boolean success = false;
					int maxTries = 3;
					// There are up to 3 calls to client.send(), and each may write twice after a
					// reconnect. That makes at most 6 write attempts per message.
					while (!success && maxTries > 0) {
						success = client.send(msg.getDestinationAddress(), msg.getSerialized());
						maxTries--;
					}
					if (!success) {
						LOGGER.error("Error while sending a message");
						// A message that fails every attempt is dropped and only counted.
						messageErrorCount++;
					} else {
						LOGGER.trace("Message sent successfully");
					}
				}
			}
			try {
				Thread.sleep(DEFAULT_CHECK_QUEUE_SLEEP);
			} catch (InterruptedException e) {
				// An interrupt is only logged, and the loop keeps running until the shutdown flag
				// is set.
				LOGGER.info(e.getMessage());
			}
		}
	}


	@Override
	public final void shutdown() {
		LOGGER.debug("Shutting down StreamTransport");
		// run() exits once the current drain pass has finished.
		shutdown = true;
		if (client != null) {
			client.shutdown();
		}
		if (servers != null) {
			synchronized (servers) {
				if (!servers.isEmpty()) {
					for (Map.Entry<EndpointIdentifier, List<StreamServer>> entry : servers.entrySet()) {
						entry.getValue().forEach(StreamServer::shutdown);
					}
					servers.clear();
				}	
			}
		}
		// Clearing the bound addresses allows the same endpoints to be added again.
		boundSocketAddresses.clear();
	}


	@Override
	public final void removeConnectionEndpoint(EndpointIdentifier identifier) {
		closeAllSockets(identifier);
		removeAllIsas(identifier);
	}




	@Override
	public final List<EndpointIdentifier> getConnectedIdentifiers() {
		// Callers get a snapshot copy of the keys.
		return new ArrayList<EndpointIdentifier>(servers.keySet());
	}

	/**
	 * Returns the number of sending messages which failed and the number of messages with wrong format.
	 * @return Number of sending messages which failed and number of messages with wrong format.
	 */
	public final int getMessageErrorCount() {
		return messageErrorCount;
	}



	/**
	 * Removes all addresses from the bound sockets list for the given connection endpoint identifier.
	 * @param identifier The identifier to get the network interface address from.
	 */
	private void removeAllIsas(EndpointIdentifier identifier) {
		NetworkInterface iface = identifier.getInterface();
		Integer port = identifier.getPort();
		for (InetAddress adr : NetInterfaces.getInterfaceInetAddresses(iface, false)) {

			InetSocketAddress socket = new InetSocketAddress(adr, port);
			boundSocketAddresses.remove(socket);
		}
		// the loopback servers were shut down too
		boundSocketAddresses.remove(new InetSocketAddress("127.0.0.1", port));
		boundSocketAddresses.remove(new InetSocketAddress("::1", port));
	}

	/**
	 * Returns a list of all local socket addresses bound to ports on this StreamTransport instance.
	 * The given list is unsorted and contains, for each interface, the local addresses listened on.
	 * @return An unsorted list containing socket addresses this StreamTransport is listening on.
	 */
	public final List<InetSocketAddress> getBoundSocketAddresses() {
		// The live synchronized list is returned, not a copy.
		return boundSocketAddresses;
	}
}
