package org.ellenix.messaging;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import org.ellenix.agenthandler.AgentHandler;
import org.ellenix.kor.IKnowledgeObjectRegister;
import org.ellenix.kor.clientregister.AgentRegister;
import org.ellenix.kor.clientregister.IClientRegister;
import org.ellenix.kor.nodetree.NodeTree;
import org.ellenix.messagehandler.IMessageHandler;
import org.ellenix.messagehandler.MessageHandler;
import org.ellenix.messaging.types.Handshake;
import org.ellenix.messaging.types.KnowledgeChangeNotification;
import org.ellenix.transport.TransportAddress;
import org.ellenix.worker.Worker;
import org.ellenix.worker.WorkerFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WorkerDispatcher extends Observable implements IWorkerDispatcher {
	private static final Logger LOGGER = LoggerFactory
			.getLogger(WorkerDispatcher.class);
	
	public static final String BROADCAST_ID = "BROADCAST";
	public static final String WILDCARD_GROUP_ID = "*";
	
	private static final long SLEEP_INTERVAL = 10L;

	private static final int MAX_SYNC_BLOCK = 10000;

	private int syncMessageTimeout;

	private volatile boolean shutdown = false;

	private List<Class<?>> streamMessageTypeClasses;

	private long unhandledMessages;

	private Message lastReceivedMessage;

	private Queue<Message> outgoing;

	private ExecutorService threadPool;

	SynchronizedResponseHandler syncResponseHandler;

	private IMessageHandler mh;

	private AgentHandler ah;

	private IKnowledgeObjectRegister kor;

	private String myId;

	/**
	 * Creates a worker dispatcher and initializes its queue and thread pool.
	 */
	public WorkerDispatcher() {
		init();
	}

	/**
	 * Blocking method that can not be concurrently ran from multiple threads.
	 * While loop that runs until shutdown==true. Only to be used by one
	 * thread at a time. Takes next msg from outgoing and notifies the
	 * observers with it. Otherwise sleeps for SLEEP_INTERVAL.
	 */
	@Override
	public final void run() {
		while (!shutdown) {
			final Message msg = outgoing.poll();
			if (msg != null) {
				setChanged();
				notifyObservers(msg);
				
				
			} else {
				try {
					Thread.sleep(SLEEP_INTERVAL);
				} catch (InterruptedException e) {
					shutdown();
					return;
				}
			}
		}
	}

	/**
	 * Initializes unhandled messages counter and lists.
	 */
	private void init() {
		outgoing = new LinkedBlockingQueue<Message>();
		threadPool = Executors.newFixedThreadPool(Runtime.getRuntime()
				.availableProcessors());
		unhandledMessages = 0;
		streamMessageTypeClasses = new ArrayList<Class<?>>();
		streamMessageTypeClasses.add(Handshake.class);
		syncResponseHandler = new SynchronizedResponseHandler();
		syncMessageTimeout = MAX_SYNC_BLOCK;
	}

	/**
	 * Clears the outgoing queue, sets shutdown variable to true, calls
	 * deleteObservers() and stops the thread pool.
	 */
	@Override
	public final void shutdown() {
		LOGGER.debug("Shutting down worker dispatcher.");
		outgoing.clear();
		shutdown = true;
		deleteObservers();
		threadPool.shutdownNow();
	}

	/**
	 * Adds transport addresses to the message.
	 * 
	 * @param msg
	 *            : Message to which an address shall be added.
	 */
	private void addTransportAddresses(final Message msg) {
		if (ah != null) {
			final IClientRegister myAgentRegister = ah.getAgentRegister();
			if (msg.getSourceId() == null) {
				msg.setSourceId(myId);
				LOGGER.warn("Fixed SourceId");
			}
			if (msg.getSourceAddress() == null) {
				msg.setSourceAddress(myAgentRegister
						.getTransportAddress(myId));
				LOGGER.warn("Fixed SourceAddress");
			}
			if (msg.getDestinationId() == null) {
				LOGGER.error("Destination Id missing. I am out.");
				return;
			}
			if (msg.getDestinationAddress() == null) {
				msg.setDestinationAddress(myAgentRegister
						.getTransportAddress(msg.getDestinationId()));
				LOGGER.warn("Fixed DestinationAddress");
			}
		}
	}

	/**
	 * Adds a message to the outgoing queue. Drops the message if the queue is
	 * full.
	 * 
	 * @param msg
	 *            Message that is to be send.
	 */
	@Override
	public final void send(final Message msg) {
		
		if (mh == null || ah == null) {
			LOGGER.trace("Queueing {} to {}@{}", msg.getClass()
					.getSimpleName(), msg.getDestinationId(),
					msg.getDestinationAddress());
			if (!outgoing.offer(msg)) {
				LOGGER.debug("Unable to queue message to outgoing queue.");
				unhandledMessages++;
			}
			return;
		}

		final AgentRegister ar = ah.getAgentRegister();
		String destinationId = msg.getDestinationId();
		
		
		destinationId = MessageHandler
				.getTargetAgentId(destinationId);
		
		if (destinationId==null){
			return;
		}

		// Broadcast?
		if (msg.getDestinationId().equals(BROADCAST_ID)) {
			final TransportAddress ta = new TransportAddress(
					ar.getTransportIPv4BroadcastAddress(myId),
					ar.getTransportUDPPort(myId));
			msg.setDestinationAddress(ta);
		
			// other agent or someone else but the agentregister itself?
		} else if (!destinationId
				.equals(myId)) {
			// get corresponding Transport Address
			final TransportAddress ta = ar
					.getTransportAddress(destinationId);
			if (ta != null) {
				msg.setDestinationAddress(ta);
			}

			// So we might be talking to our own agent id or some client
			// registered with the own agent register.
		} else {
			// is it really a destination id within the Agent register?
			if (NodeTree.makeWellFormedAddress(
					msg.getDestinationId()).equals(
					NodeTree.makeWellFormedAddress(myId))) {

				msg.setDestinationAddress(ar.getTransportAddress(myId));
			} else {
				// otherwise resolve the client registered with the own
				// agent register
						String destinationClient = MessageHandler
								.getTargetServiceId(msg
										.getDestinationId());
						if (destinationClient == null) {
							LOGGER.debug(
									"Destination {} cannot be resolved.",
									msg.getDestinationId());
							return;
						}
						final TransportAddress ta = ah
								.getClientRegister().getTransportAddress(
										destinationClient);
						if (ta == null) {
							LOGGER.debug(
									"Unknown ID {} in destination {}.",
									destinationId, msg.getDestinationId());
							return;
						}
						msg.setDestinationAddress(ta);
				}
			}

			// upps no groupId set? Then use default one of this
			// agent
			if (msg.getGroupId() == null || msg.getGroupId().isEmpty()) {
				msg.setGroupId(ah.getAgentRegister().getMyGroupId());
			}
			LOGGER.trace("Queueing {} to {}@{}", msg.getClass()
					.getSimpleName(), msg.getDestinationId(),
					msg.getDestinationAddress());
			if (!outgoing.offer(msg)) {
				LOGGER.debug(
						"Unable to queue message to outgoing queue.");
				unhandledMessages++;
			}
	}

	/**
	 * 
	 * @param handler
	 *            sets message handler reference
	 */
	public final void setMessageHandlerRef(final IMessageHandler handler) {
		mh = handler;
	}

	/**
	 * 
	 * @param handler
	 *            sets agent handler reference
	 */
	public final void setAgentHandlerRef(final AgentHandler handler) {
		ah = handler;
	}

	/**
	 * 
	 * @param myKor
	 *            is the knowledge object register
	 */
	public final void setKorRef(final IKnowledgeObjectRegister myKor) {
		kor = myKor;
	}

	/**
	 * 
	 * @param msg
	 *            is sent; its response is awaited up to the sync message
	 *            timeout.
	 * @return the response message received back, or null on timeout.
	 */
	@Override
	public final Future<Message> sendSynchronized(final Message msg) {
		addTransportAddresses(msg);
		final Callable<Message> myCallable = new Callable<Message>() {
			@Override
			public Message call() throws Exception {
				final UUID messageId = msg.getId();
				final Semaphore semaphore = syncResponseHandler.addMessageId(messageId);
				boolean acquired = false;
				Message response = null;
				send(msg);
				try {
					acquired = semaphore.tryAcquire(syncMessageTimeout, TimeUnit.MILLISECONDS);
					if(acquired){
						response = syncResponseHandler.getResponse(messageId);
					}
				} catch (final InterruptedException e) {
					// Interrupted while waiting for the semaphore; no response is returned
					LOGGER.debug("{}", e.getMessage());
				}
				return response;
			}
		};
		return threadPool.submit(myCallable);
	}

	/**
	 * Deserializes msg from arg if not null. Discards expired messages.
	 * Delivers responses to the sync response handler, forwards messages for
	 * other agents or services and creates a worker for local messages.
	 * 
	 * @param o
	 *            is the Observable that reported the change.
	 * @param arg
	 *            represents the arguments from notifyObservers.
	 */
	@Override
	public final void update(final Observable o, final Object arg) {
		if (arg == null) {
			LOGGER.debug("Received null message.");
			return;
		}
		
		if(syncResponseHandler==null){
			syncResponseHandler = new SynchronizedResponseHandler();
		}
		
		
		if ((arg instanceof byte[])) {
				final Message msg = MessageHandler
						.deserializeFromByteArray((byte[]) arg);
				if (msg == null) {
					return;
				}
				LOGGER.trace("Received a {} msg.",msg.getClass().getSimpleName());
				if (msg.getExpirationTime() > 0
						&& msg.getExpirationTime() < System
								.currentTimeMillis()) {
					LOGGER.warn(
							"Dropping expired ({}) message from {}: {}",
							msg.getExpirationTime()
									- System.currentTimeMillis(),
							msg.getSourceId(), msg);
					return;
				}
				lastReceivedMessage = msg;

				
				boolean passedToSRH = false;

				// If the message is a response to some synchronized message
				// and it is from another agent, deliver it to SRH
				if (msg.isResponse() && (msg.getSourceId() != null) && (!msg.getSourceId().equals(myId))) {
					if(syncResponseHandler.containsMessageId(msg.getId())) {
						LOGGER.trace("Received response for sync response handler from {}", msg.getSourceId());
						syncResponseHandler.receiveData(null, msg);
						// We won't need to deliver to worker in any case
						passedToSRH = true;
					}
				}

				if(msg instanceof KnowledgeChangeNotification){
					if (!passedToSRH) {
						syncResponseHandler.receiveData(null, msg);
						passedToSRH = true;
					}
				}
				
				if (mh == null || ah==null || kor==null) {
					// Handlers are not set, so no worker can be created.
					// If we haven't delivered the message to SRH, we need to do so now
					if(!passedToSRH){
						syncResponseHandler.receiveData(null, msg);
					}
					return;
				}
				
				if (msg.getGroupId() != null && // group id set,
						!msg.getGroupId().equals(
								ah.getAgentRegister()
										.getMyGroupId()) && // not our group id,
						msg.getDestinationId() != null && // not a
															// broadcast
															// message
						!msg.getDestinationId().equals(BROADCAST_ID) &&
						!msg.getGroupId().equals(WILDCARD_GROUP_ID)) { // thrown away
					LOGGER.debug("Ignoring incoming {} message with unknown group ID {}", msg.getClass().getSimpleName(), msg.getGroupId());
					return;
				}



				// is the destination local?
				final String destId = msg.getDestinationId();
				String wellFormedDestId = NodeTree.makeWellFormedAddress(destId);
				
				LOGGER.trace("destId {} vs localAddress {}",destId, NodeTree.makeWellFormedAddress(ah.getAgentRegister().getMyId()));
				if (destId == null
						|| destId.isEmpty()
						|| (wellFormedDestId
								.startsWith(NodeTree.makeWellFormedAddress(ah
										.getAgentRegister().getMyId())))
						|| (destId.equals(BROADCAST_ID))
						|| (wellFormedDestId.startsWith(NodeTree.makeWellFormedAddress("/agentRegister"))
						|| (wellFormedDestId.startsWith(NodeTree.makeWellFormedAddress("/clientRegister"))))
						|| (wellFormedDestId.equals("/"))
						|| (wellFormedDestId.equals("/*"))) {

					
					LOGGER.trace("Destination {} is being processed locally", destId);
					
					
					
					
					
					String targetServiceId = MessageHandler
							.getTargetServiceId(destId);

					if (targetServiceId != null && !targetServiceId.isEmpty()) {
						LOGGER.debug("Forwarding message to service {}",targetServiceId);
						final TransportAddress ta = ah.getClientRegister()
								.getTransportAddress(targetServiceId);
						if (ta != null) {
							msg.setDestinationAddress(ta);
							send(msg);
						} else {
							LOGGER.warn(
								"TransportAddress for {} could not be determined.",
								targetServiceId);
						}
						return;
					}
					
					
					final Worker worker = WorkerFactory.newWorker(msg.getClass(),
							this, mh, ah, kor);
					if (worker != null) {
						worker.setTask(msg);
						threadPool.submit(worker);
						LOGGER.trace("Worker created for {}", msg.getClass());
					} else {
						LOGGER.warn("Unable to create worker for {}", msg.getClass());
					}
					return;
				}
				
				LOGGER.debug("Destination {} is not the local agent, trying to forward.", msg.getDestinationId());
				
				String agentId = MessageHandler
						.getTargetAgentId(msg.getDestinationId());
				TransportAddress ta = ah.getAgentRegister()
						.getTransportAddress(agentId);
				if (ta != null) {
					msg.setDestinationAddress(ta);
					send(msg);
				} else {
					LOGGER.warn(
							"TransportAddress for {} could not be determined.",
							agentId);
				}
				return;
		}
	}

	/**
	 * Adds an observer that is notified with each outgoing message.
	 * Using Observable Observer from java utils. {@link java.util.Observable}
	 * 
	 * @param o
	 *            is the observer to add.
	 */
	@Override
	public final void addNewObserver(final Observer o) {
		addObserver(o);
	}

	@Override
	public final void setLocalId(final String id) {
		myId = id;
	}

	public final void setSyncMessageTimeout(final int timeout) {
		syncMessageTimeout = timeout;
	}

	/**
	 * 
	 * @return number of unhandled messages since startup
	 */
	public final long getUnhandledMessages() {
		return unhandledMessages;
	}

	/**
	 * for those who like junit
	 * 
	 * @return last message received
	 */
	public final Message getLastReceivedMessage() {
		return lastReceivedMessage;
	}
	
	public final SynchronizedResponseHandler getResponseHandler(){
		return syncResponseHandler;
	}
}
