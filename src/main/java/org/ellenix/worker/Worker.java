package org.ellenix.worker;

import org.ellenix.agenthandler.AgentHandler;
import org.ellenix.kor.IKnowledgeObjectRegister;
import org.ellenix.messagehandler.IMessageHandler;
import org.ellenix.messaging.IWorkerDispatcher;
import org.ellenix.messaging.Message;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Does what one received message asks for, and answers its sender with the message itself as a
 * response: same type and id, the error flag and message set when the request was refused. A
 * message that is itself a response starts no work; one that answers a request forwarded to a
 * service is relayed to the requester.
 */
public class Worker implements Runnable {
	private static final Logger LOGGER = LoggerFactory.getLogger(Worker.class);

	/**
	 * The work for one message type.
	 */
	interface Job {
		/**
		 * @return the message to answer with, or null for no answer
		 */
		Message work(Worker worker, Message msg) throws Exception;
	}

	private final Job job;
	final IWorkerDispatcher wd;
	final IMessageHandler mh;
	final AgentHandler ah;
	final IKnowledgeObjectRegister kor;
	private Message task;

	Worker(final Job job, final IWorkerDispatcher wd, final IMessageHandler mh, final AgentHandler ah,
			final IKnowledgeObjectRegister kor) {
		this.job = job;
		this.wd = wd;
		this.mh = mh;
		this.ah = ah;
		this.kor = kor;
	}

	public final void setTask(final Message msg) {
		this.task = msg;
	}

	@Override
	public final void run() {
		if (task.isResponse()) {
			// a service's answer to a request forwarded to it goes on to the requester
			final String requester = mh.getForwardDestinationId(task.getId().toString());
			if (requester != null) {
				task.setDestinationId(requester);
				task.setDestinationAddress(mh.getForwardDestinationAddress(task.getId().toString()));
				task.setSourceId(ah.getAgentRegister().getMyId());
				task.setExpirationTime(0);
				wd.send(task);
			}
			return;
		}
		Message answer = task;
		try {
			answer = job.work(this, task);
		} catch (Exception e) {
			LOGGER.debug("{} from {} refused: {}", task.getClass().getSimpleName(), task.getSourceId(), e.getMessage());
			task.setError(true);
			task.setErrorMessage(e.getMessage());
		}
		if (answer != null && answer.getSourceId() != null) {
			answer.setResponse(true);
			answer.setDestinationId(answer.getSourceId());
			answer.setSourceId(ah.getAgentRegister().getMyId());
			answer.setExpirationTime(0);
			wd.send(answer);
		}
	}
}
