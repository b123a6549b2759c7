package org.ellenix.transport.dispatcher;

import java.net.InetAddress;
import java.net.SocketException;
import java.util.Observable;
import java.util.Observer;
import java.util.Queue;
import java.util.concurrent.LinkedBlockingDeque;

import org.ellenix.messaging.Message;
import org.ellenix.transport.ITransport;
import org.ellenix.utils.NetInterfaces;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * receiveData queues incoming bytes from every registered transport, and the thread running run()
 * hands them to observers. Outgoing messages arrive via update or send and are routed to one
 * transport by destination.
 */
public class TransportDispatcher extends Observable implements ITransportDispatcher {
	private static final Logger LOGGER = LoggerFactory.getLogger(TransportDispatcher.class);

	/** Time to sleep after the queue has been emptied, in milliseconds **/
	private static final long SLEEP_INTERVAL = 10L;

	/** OSGi transport to send messages to services on the same runtime instance. **/
	private ITransport osgi;

	/** Stream transport (TCP) to send messages to remote addresses **/
	private ITransport stream;

	/** Datagram transport (UDP) to send/broadcast messages to remote addresses **/
	private ITransport datagram;

	private long unhandledMessages;
	/**
	 * queue of incoming messages (filled and emptied asynchronously, for multithreading)
	 */
	private Queue<byte[]> incoming;

	/** Used for clean shutdown **/
	private volatile boolean shutdown;

	/**
	 * Creates a new {@link TransportDispatcher} with an OSGi transport only.
	 * 
	 * @param osgiTransport
	 *            The OSGi transport to be used for local messages.
	 */
	public TransportDispatcher(final ITransport osgiTransport) {
		// The queue must exist before this object registers as a callback, since a transport may
		// deliver data at once.
		init();
		osgi = osgiTransport;
		// stream and datagram stay null with this constructor.
		osgi.registerReceiveCallBack(this);
	}

	/**
	 * Creates a new {@link TransportDispatcher} with the given interfaces.
	 */
	public TransportDispatcher(final ITransport datagramTransport, final ITransport streamTransport) {
		init();
		// A null transport is skipped and stays unset.
		if (datagramTransport != null) {
			datagram = datagramTransport;
			datagram.registerReceiveCallBack(this);
		}
		if (streamTransport != null) {
			stream = streamTransport;
			stream.registerReceiveCallBack(this);
		}
	}

	/**
	 * Initializes the dispatcher.
	 *
	 * @param datagramTransport
	 *            The UDP transport.
	 * @param streamTransport
	 *            The TCP transport.
	 * @param osgiTransport
	 *            The OSGi transport.
	 */
	public TransportDispatcher(final ITransport datagramTransport, final ITransport streamTransport, final ITransport osgiTransport) {
		// osgiTransport must not be null; it is dereferenced right away.
		this(datagramTransport, streamTransport);
		osgi = osgiTransport;
		osgi.registerReceiveCallBack(this);
	}

	@Override
	public final void run() {
		// Each pass drains the whole queue, then sleeps 10 ms, so a new message may wait about one
		// interval.
		while (!shutdown) {
			byte[] msg;
			while ((msg = incoming.poll()) != null) {
				LOGGER.trace("Received {} byte Message, notifying observers.", msg.length);
				// Observable notifies only while the changed flag is set and clears it after
				// notifying, so it must be set for every message.
				setChanged();
				notifyObservers(msg);
			}
			try {
				Thread.sleep(SLEEP_INTERVAL);
			} catch (final InterruptedException e) {
				shutDown();
				return;
			}
		}
	}

	/**
	 * Initializes the internal structures.
	 */
	private void init() {
		this.incoming = new LinkedBlockingDeque<byte[]>();
		this.unhandledMessages = 0L;
	}

	@Override
	public final void send(final Message msg) {
		if (msg == null) {
			LOGGER.warn("Message was null, unable to send message.");
			return;
		}
		if (msg.getDestinationAddress() == null) {
			LOGGER.warn("Message destination address is null, cannot send.");
			return;
		}
		LOGGER.trace("Sending message to {}", msg.getDestinationAddress());
		// An OSGi identifier takes precedence over any IP address.
		if (msg.getDestinationAddress().getOsgiIdentifier() != null) {
			if (osgi == null) {
				LOGGER.warn("No OSGi transport, cannot send to {}", msg.getDestinationAddress());
				unhandledMessages++;
				return;
			}
			osgi.send(msg);
		} else {
			final InetAddress destination = msg.getDestinationAddress().getIpAddress();
			final String destinationId = msg.getDestinationId();
			try {
				// TCP is used only if a stream transport exists and the destination is neither
				// multicast, nor the configured interface's IPv4 broadcast address, nor the id
				// BROADCAST. A null address or id counts as unicast. Everything else goes over
				// UDP.
				if (stream != null && (destination == null || !destination.isMulticastAddress())
						&& (destination == null || !destination.equals(NetInterfaces.getInet4BroadcastAddress(NetInterfaces.getConfiguredInterface())))
						&& (destinationId == null || !destinationId.equals("BROADCAST"))) {
					stream.send(msg);
				} else if (datagram != null) {
					datagram.send(msg);
				} else {
					LOGGER.warn("No datagram transport, cannot send to {}", msg.getDestinationAddress());
					unhandledMessages++;
				}
			} catch (final SocketException e) {
				LOGGER.warn("Errorw hile sending a message: {}", e.getMessage());
			}
		}
	}

	@Override
	public final void receiveData(final Object sourceId, final byte[] payload) {
		LOGGER.trace("Queueing received message from {}", sourceId);
		// The default LinkedBlockingDeque capacity is Integer.MAX_VALUE, so offer fails only at
		// that size. A null payload throws NullPointerException.
		if (!incoming.offer(payload)) {
			LOGGER.debug("Unable to queue incoming message.");
		}
	}

	@Override
	public final void update(final Observable o, final Object arg) {
		if (arg == null) {
			return;
		}
		// Subclasses of Message are sent too; any other argument is ignored.
		if (Message.class.isAssignableFrom(arg.getClass())) {
			final Message msg = (Message) arg;
			LOGGER.trace("Observed handler notified with message: {}", msg);
			send(msg);
		}
	}

	/**
	 * Sets the internal OSGi transport.
	 * 
	 * @param osgiTransport
	 *            The transport to set.
	 */
	public final void setOsgiTransport(final ITransport osgiTransport) {
		// The transport setters do not register this dispatcher as receive callback on the new
		// transport.
		osgi = osgiTransport;
	}

	/**
	 * Gets the internal OSGi transport.
	 * 
	 * @return The transport.
	 */
	public final ITransport getOsgiTransport() {
		return osgi;
	}

	/**
	 * Sets the internal TCP transport.
	 * 
	 * @param streamTransport
	 *            The transport to set.
	 */
	public final void setStreamTransport(final ITransport streamTransport) {
		stream = streamTransport;
	}

	/**
	 * Gets the internal TCP transport.
	 * 
	 * @return The transport.
	 */
	public final ITransport getStreamTransport() {
		return stream;
	}

	/**
	 * Sets the internal UDP transport.
	 * 
	 * @param datagramTransport
	 *            The transport to set.
	 */
	public final void setDatagramTransport(final ITransport datagramTransport) {
		datagram = datagramTransport;
	}

	/**
	 * Gets the internal UDP transport.
	 * 
	 * @return The transport.
	 */
	public final ITransport getDatagramTransport() {
		return datagram;
	}

	@Override
	public final void addNewObserver(final Observer obs) {
		addObserver(obs);
	}

	public final long getUnhandledMessages() {
		return unhandledMessages;
	}

	@Override
	public final void shutDown() {
		LOGGER.debug("Shutting down transport dispatcher.");
		// The flag stops run() after its current pass, and the clear drops any messages still
		// queued.
		shutdown = true;
		incoming.clear();
		if (stream != null) {
			stream.shutdown();
		}
		if (datagram != null) {
			datagram.shutdown();
		}
		if (osgi != null) {
			osgi.shutdown();
		}
		// Remove all registered observers
		deleteObservers();
	}
}
