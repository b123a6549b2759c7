package org.ellenix.agenthandler;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.ellenix.kor.IKnowledgeObjectRegister;
import org.ellenix.kor.clientregister.AgentRegister;
import org.ellenix.kor.clientregister.ClientRegister;
import org.ellenix.messaging.IWorkerDispatcher;
import org.ellenix.messaging.types.KnowledgeChangeNotification;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds the agent's registers and does its periodic work: it delivers the tree's pending change
 * notifications to their receivers.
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

	private AgentHandler(final AgentRegister ar, final ClientRegister cr, final IKnowledgeObjectRegister kor,
			final IWorkerDispatcher wd) {
		this.agentRegister = ar;
		this.clientRegister = cr;
		this.kor = kor;
		this.wd = wd;
		timer.scheduleWithFixedDelay(this::deliverNotifications, NOTIFICATION_INTERVAL, NOTIFICATION_INTERVAL,
				TimeUnit.MILLISECONDS);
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

	public void startUpdateRequestTimer(final String agentId, final long korVersion) {
		throw new UnsupportedOperationException("issue #5");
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
