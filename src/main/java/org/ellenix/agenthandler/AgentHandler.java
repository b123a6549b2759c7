package org.ellenix.agenthandler;

import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.ellenix.config.DssosGlobals;
import org.ellenix.kor.IKnowledgeObjectRegister;
import org.ellenix.kor.clientregister.AgentRegister;
import org.ellenix.kor.clientregister.ClientRegister;
import org.ellenix.messaging.IWorkerDispatcher;
import org.ellenix.messaging.types.KORUpdateRequest;
import org.ellenix.messaging.types.KnowledgeChangeNotification;
import org.ellenix.messaging.types.Ping;
import org.ellenix.utils.CryptoUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds the agent's registers and does its periodic work: it delivers the tree's pending change
 * notifications to their receivers, and keeps the agent in its group. A new agent waits
 * AgentRegister.REHANDSHAKE_DELAY for a handshake offer and makes a group of its own if none
 * came. Every ping interval it broadcasts its alive ping, which carries its structure updates,
 * and drops the agents that were silent for more than the TTL limit of intervals.
 */
public final class AgentHandler {
	private static final Logger LOGGER = LoggerFactory.getLogger(AgentHandler.class);

	/**
	 * Milliseconds between two deliveries of change notifications.
	 */
	private static final long NOTIFICATION_INTERVAL = 100;

	private static AgentHandler instance;

	private final AgentRegister agentRegister;
	private final ClientRegister clientRegister;
	private final IKnowledgeObjectRegister kor;
	private final IWorkerDispatcher wd;
	private final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor();
	private final long startTime = System.currentTimeMillis();
	private final long pingInterval = DssosGlobals.getIntProperty("agent.ping.interval", 1000);
	private final int ttlLimit = DssosGlobals.getIntProperty("agent.ttl.limit", 5);

	private AgentHandler(final AgentRegister ar, final ClientRegister cr, final IKnowledgeObjectRegister kor,
			final IWorkerDispatcher wd) {
		this.agentRegister = ar;
		this.clientRegister = cr;
		this.kor = kor;
		this.wd = wd;
		timer.scheduleWithFixedDelay(this::deliverNotifications, NOTIFICATION_INTERVAL, NOTIFICATION_INTERVAL,
				TimeUnit.MILLISECONDS);
		timer.scheduleWithFixedDelay(this::keepGroup, 0, pingInterval, TimeUnit.MILLISECONDS);
	}

	/**
	 * Fails rather than building the handler, because only the overload taking the registers can
	 * create it.
	 */
	public static synchronized AgentHandler getInstance() {
		if (instance == null) {
			throw new RuntimeException("You must call getInstance with parameters first!");
		}
		return instance;
	}

	/**
	 * Creates the handler and starts its periodic work on the first call.
	 */
	public static synchronized AgentHandler getInstance(final AgentRegister ar, final ClientRegister cr,
			final IKnowledgeObjectRegister kor, final IWorkerDispatcher wd) {
		if (instance == null) {
			instance = new AgentHandler(ar, cr, kor, wd);
		}
		return instance;
	}

	public AgentRegister getAgentRegister() {
		return agentRegister;
	}

	public ClientRegister getClientRegister() {
		return clientRegister;
	}

	/**
	 * Asks the agent again for the structure updates it owes, when after a ping interval this agent
	 * still waits for them and has not moved past the given version.
	 */
	public void startUpdateRequestTimer(final String agentId, final long korVersion) {
		timer.schedule(() -> {
			if (agentRegister.pendingKORupdateValid(agentId) && agentRegister.getKorVersionId(agentId) <= korVersion) {
				final KORUpdateRequest request = new KORUpdateRequest();
				request.setStructureUpdateReference(agentRegister.getKorVersionId(agentId));
				request.setDestinationId(agentId);
				wd.send(request);
			}
		}, pingInterval, TimeUnit.MILLISECONDS);
	}

	private void keepGroup() {
		try {
			if (agentRegister.isWaitingForHandshakeOffer()
					&& System.currentTimeMillis() - startTime > AgentRegister.REHANDSHAKE_DELAY) {
				agentRegister.setMyGroupId(UUID.randomUUID().toString());
				agentRegister.setMySymKey(CryptoUtils.generateSymmetricKey());
				agentRegister.setWaitingForHandshakeOffer(false);
				LOGGER.info("No handshake offer came, made group {}.", agentRegister.getMyGroupId());
			}
			final Ping ping = agentRegister.getAlivePing();
			ping.setGroupId(agentRegister.getMyGroupId());
			wd.send(ping);
			agentRegister.incrementAllTTL();
			for (final String agentId : agentRegister.getClientsWithTTLabove(ttlLimit)) {
				LOGGER.info("Agent {} is silent, removing it.", agentId);
				agentRegister.removeClient(agentId);
			}
		} catch (RuntimeException e) {
			LOGGER.error("Error in the group's periodic work: {}", e.getMessage(), e);
		}
	}

	private void deliverNotifications() {
		try {
			KnowledgeChangeNotification kcn;
			while ((kcn = kor.pollNotification()) != null) {
				wd.send(kcn);
			}
		} catch (RuntimeException e) {
			LOGGER.error("Error delivering change notifications: {}", e.getMessage(), e);
		}
	}

	public void shutdown() {
		timer.shutdownNow();
	}
}
