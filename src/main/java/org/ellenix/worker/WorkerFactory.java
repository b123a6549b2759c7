package org.ellenix.worker;

import org.ellenix.agenthandler.AgentHandler;
import org.ellenix.kor.IKnowledgeObjectRegister;
import org.ellenix.messagehandler.IMessageHandler;
import org.ellenix.messaging.IWorkerDispatcher;
import org.ellenix.messaging.Message;

/**
 * Completed by issue #4.
 */
public final class WorkerFactory {

	private WorkerFactory() {
	}

	public static Worker newWorker(final Class<? extends Message> type, final IWorkerDispatcher wd,
			final IMessageHandler mh, final AgentHandler ah, final IKnowledgeObjectRegister kor) {
		throw new UnsupportedOperationException("issue #4");
	}
}
