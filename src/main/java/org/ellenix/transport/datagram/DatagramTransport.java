/*
 * Callers add endpoints, and each endpoint's channels register on one shared selector; the first
 * channel bound to a non-broadcast address becomes the single send channel used for all
 * destinations. run() loops on the selector on its own thread, copies each datagram and passes it
 * through receive and join, so the reassembly map is touched only by that thread. shutdown() sets
 * the stop flag, closes every endpoint and closes the selector, which ends run().
 */
package org.ellenix.transport.datagram;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.StandardSocketOptions;
import java.nio.ByteBuffer;
import java.nio.channels.ClosedSelectorException;
import java.nio.channels.DatagramChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadLocalRandom;

import org.ellenix.exceptions.IllegalEndpointIdentifierException;
import org.ellenix.messaging.Message;
import org.ellenix.transport.EndpointIdentifier;
import org.ellenix.transport.IRawReceiver;
import org.ellenix.transport.ITransport;
import org.ellenix.transport.TransportAddress;
import org.ellenix.utils.NetInterfaces;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * UDP transport. Each endpoint binds the interface's IPv4 addresses and its broadcast address on
 * the endpoint's port; run() receives on all of them and hands each message to the listener.
 * Messages go to unicast and broadcast addresses alike. A message larger than
 * {@link #FRAGMENT_SIZE} is sent as numbered fragments, which the receiver joins before handing
 * the message on.
 */
public class DatagramTransport implements ITransport {
	private static final Logger LOGGER = LoggerFactory.getLogger(DatagramTransport.class);

	/**
	 * Largest payload sent in one datagram.
	 */
	public static final int FRAGMENT_SIZE = 8192;

	/**
	 * Starts every fragment: magic, message number (8 bytes), fragment index and count (2 bytes each).
	 */
	private static final byte[] FRAGMENT_MAGIC = { 'f', 'r', 'a', 'g' };
	/**
	 * 16 bytes: 4 of magic, 8 of message number, 2 of index and 2 of count.
	 */
	private static final int FRAGMENT_HEADER = FRAGMENT_MAGIC.length + 12;

	/**
	 * Fragments of a message that are not complete within this time are dropped.
	 */
	private static final long FRAGMENT_TIMEOUT_MS = 10000;

	private static final int MAX_DATAGRAM = 65535;

	private final Selector selector;
	/**
	 * Concurrent because endpoints are added and removed by callers while shutdown iterates over
	 * them.
	 */
	private final Map<EndpointIdentifier, List<DatagramChannel>> endpoints;
	/**
	 * A plain map is enough: join, the only user, is reached only from run()'s thread.
	 */
	private final Map<String, Fragments> incompleteMessages;
	/**
	 * Written by add and remove and read by send on other threads; send reads it once into a
	 * local.
	 */
	private volatile DatagramChannel sendChannel;
	private volatile IRawReceiver listener;
	private volatile boolean shutdown;

	/**
	 * The fragments received so far of one message.
	 */
	private static final class Fragments {
		private final byte[][] parts;
		/**
		 * Expiry counts from the arrival of the first fragment, not the latest.
		 */
		private final long firstSeen = System.currentTimeMillis();
		/**
		 * Falls by one for each new fragment; zero means every part is in.
		 */
		private int missing;

		/**
		 * The count comes from the first fragment seen, and later indexes are checked against this
		 * array's length.
		 */
		Fragments(final int count) {
			parts = new byte[count][];
			missing = count;
		}
	}

	public DatagramTransport() throws IOException {
		selector = Selector.open();
		endpoints = new ConcurrentHashMap<EndpointIdentifier, List<DatagramChannel>>();
		incompleteMessages = new HashMap<String, Fragments>();
	}

	@Override
	public final void registerReceiveCallBack(final IRawReceiver receiver) {
		listener = receiver;
	}

	@Override
	public final void addConnectionEndpoint(final EndpointIdentifier identifier) throws IOException {
		final NetworkInterface iface = identifier.getInterface();
		if (iface == null || identifier.getPort() == null) {
			throw new IllegalEndpointIdentifierException("Interface or port missing in " + identifier);
		}
		// Collected so that a channel bound to a broadcast address is never picked as the send
		// channel.
		final List<InetAddress> broadcasts = new ArrayList<InetAddress>();
		for (InterfaceAddress ifAddress : iface.getInterfaceAddresses()) {
			if (ifAddress.getBroadcast() != null) {
				broadcasts.add(ifAddress.getBroadcast());
			}
		}
		final List<DatagramChannel> channels = new ArrayList<DatagramChannel>();
		try {
			for (InetAddress address : NetInterfaces.getInterfaceInetAddresses(iface, true)) {
				final DatagramChannel channel = DatagramChannel.open();
				// Added before binding so that the catch below closes it too if binding fails.
				channels.add(channel);
				channel.setOption(StandardSocketOptions.SO_BROADCAST, true);
				channel.bind(new InetSocketAddress(address, identifier.getPort()));
				// A channel must be non-blocking before it can register with a selector.
				channel.configureBlocking(false);
				channel.register(selector, SelectionKey.OP_READ);
				// Only the first eligible channel across all endpoints is taken; later endpoints
				// keep the existing one.
				if (sendChannel == null && !broadcasts.contains(address)) {
					sendChannel = channel;
				}
				LOGGER.debug("Listening for datagrams on {}", channel.getLocalAddress());
			}
		} catch (IOException e) {
			// Closes every channel opened so far; the endpoint is not recorded.
			close(channels);
			throw e;
		}
		endpoints.put(identifier, channels);
		// Makes a waiting select return so that the new channels are picked up at once.
		selector.wakeup();
	}

	@Override
	public final void removeConnectionEndpoint(final EndpointIdentifier identifier) {
		final List<DatagramChannel> channels = endpoints.remove(identifier);
		if (channels != null) {
			// Once cleared, send drops messages until a later addConnectionEndpoint sets a new
			// send channel.
			if (channels.contains(sendChannel)) {
				sendChannel = null;
			}
			close(channels);
		}
	}

	@Override
	public final List<EndpointIdentifier> getConnectedIdentifiers() {
		// A copy, so that shutdown can remove endpoints while it iterates.
		return new ArrayList<EndpointIdentifier>(endpoints.keySet());
	}

	@Override
	public final void send(final Message msg) {
		final DatagramChannel channel = sendChannel;
		final TransportAddress destination = msg.getDestinationAddress();
		if (channel == null || destination == null || destination.getIpAddress() == null
				|| destination.getPort() == null) {
			LOGGER.warn("Cannot send datagram to {}: no endpoint or no destination.", destination);
			return;
		}
		final InetSocketAddress target = new InetSocketAddress(destination.getIpAddress(), destination.getPort());
		final byte[] data = msg.getSerialized();
		try {
			// For 20000 bytes, count is (20000 + 8191) / 8192 = 3, giving parts of 8192, 8192 and
			// 3616 bytes, each sent behind a 16-byte header.
			if (data.length <= FRAGMENT_SIZE) {
				channel.send(ByteBuffer.wrap(data), target);
				return;
			}
			// A random number groups the fragments; the receiver keys them by sender and number.
			final long number = ThreadLocalRandom.current().nextLong();
			final int count = (data.length + FRAGMENT_SIZE - 1) / FRAGMENT_SIZE;
			for (int i = 0; i < count; i++) {
				final int from = i * FRAGMENT_SIZE;
				final int length = Math.min(FRAGMENT_SIZE, data.length - from);
				final ByteBuffer fragment = ByteBuffer.allocate(FRAGMENT_HEADER + length);
				fragment.put(FRAGMENT_MAGIC).putLong(number).putShort((short) i).putShort((short) count);
				// flip limits the buffer to the header and payload written, so that is exactly
				// what is sent.
				fragment.put(data, from, length).flip();
				channel.send(fragment, target);
			}
		} catch (IOException e) {
			// A failure partway through stops the remaining fragments; the receiver's partial set
			// later expires.
			LOGGER.warn("Error sending datagram to {}: {}", target, e.getMessage());
		}
	}

	@Override
	public final void run() {
		// One buffer serves every datagram, so each is copied out before the next receive.
		final ByteBuffer buffer = ByteBuffer.allocate(MAX_DATAGRAM);
		while (!shutdown) {
			try {
				// The one-second timeout makes the loop recheck the shutdown flag even with no
				// traffic.
				selector.select(1000);
				final Iterator<SelectionKey> keys = selector.selectedKeys().iterator();
				while (keys.hasNext()) {
					final SelectionKey key = keys.next();
					// Without removal the key stays in the selected set and is handled again.
					keys.remove();
					buffer.clear();
					final InetSocketAddress sender = (InetSocketAddress) ((DatagramChannel) key.channel())
							.receive(buffer);
					// A non-blocking receive returns null when no datagram is waiting.
					if (sender != null) {
						buffer.flip();
						final byte[] data = new byte[buffer.remaining()];
						buffer.get(data);
						receive(sender, data);
					}
				}
			} catch (ClosedSelectorException e) {
				// shutdown() closes the selector, and select then throws this, ending the loop.
				return;
			} catch (IOException e) {
				LOGGER.warn("Error receiving datagram: {}", e.getMessage());
			}
		}
	}

	/**
	 * Hands a whole message to the listener; joins fragments first.
	 */
	private void receive(final InetSocketAddress sender, final byte[] data) {
		byte[] message = data;
		// Only the length and the first four bytes decide whether a datagram is treated as a
		// fragment.
		if (data.length >= FRAGMENT_HEADER && Arrays.equals(Arrays.copyOf(data, FRAGMENT_MAGIC.length), FRAGMENT_MAGIC)) {
			// The view starts after the magic, so join reads the message number first.
			message = join(sender, ByteBuffer.wrap(data, FRAGMENT_MAGIC.length, data.length - FRAGMENT_MAGIC.length));
		}
		// Read once; messages arriving before a receiver is registered are dropped.
		final IRawReceiver receiver = listener;
		if (message != null && receiver != null) {
			receiver.receiveData(new TransportAddress(sender.getAddress(), sender.getPort()), message);
		}
	}

	/**
	 * Stores a fragment.
	 *
	 * @return the joined message once all its fragments are in, else null
	 */
	private byte[] join(final InetSocketAddress sender, final ByteBuffer fragment) {
		// Pairing the sender with the number keeps equal numbers from different senders apart.
		final String key = sender + "/" + fragment.getLong();
		final int index = fragment.getShort();
		final int count = fragment.getShort();
		final long now = System.currentTimeMillis();
		// The sweep runs only when a fragment arrives; a set first seen at 0 ms is dropped by a
		// fragment arriving at 10001 ms.
		incompleteMessages.values().removeIf(f -> now - f.firstSeen > FRAGMENT_TIMEOUT_MS);
		Fragments fragments = incompleteMessages.get(key);
		if (fragments == null) {
			fragments = new Fragments(count);
			incompleteMessages.put(key, fragments);
		}
		// A duplicate or out-of-range index is ignored and does not lower the missing count.
		if (index < 0 || index >= fragments.parts.length || fragments.parts[index] != null) {
			return null;
		}
		fragments.parts[index] = new byte[fragment.remaining()];
		fragment.get(fragments.parts[index]);
		// With count 3, missing goes 3 to 2 to 1 to 0, and the third distinct fragment joins the
		// message.
		if (--fragments.missing > 0) {
			return null;
		}
		// Removed before joining, so the same key can start a new set.
		incompleteMessages.remove(key);
		int length = 0;
		// Parts join in index order, whatever order they arrived in.
		for (byte[] part : fragments.parts) {
			length += part.length;
		}
		final ByteBuffer message = ByteBuffer.allocate(length);
		for (byte[] part : fragments.parts) {
			message.put(part);
		}
		return message.array();
	}

	@Override
	public final void shutdown() {
		// Set first so that run() leaves its loop once the selector closes.
		shutdown = true;
		for (EndpointIdentifier identifier : getConnectedIdentifiers()) {
			removeConnectionEndpoint(identifier);
		}
		try {
			selector.close();
		} catch (IOException e) {
			LOGGER.debug("Error closing selector: {}", e.getMessage());
		}
	}

	private static void close(final List<DatagramChannel> channels) {
		for (DatagramChannel channel : channels) {
			try {
				channel.close();
			} catch (IOException e) {
				LOGGER.debug("Error closing datagram channel: {}", e.getMessage());
			}
		}
	}
}
