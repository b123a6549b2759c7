package org.ellenix.core;

import java.io.IOException;

import org.ellenix.kor.IKnowledgeObjectRegister;
import org.ellenix.messaging.IWorkerDispatcher;

/**
 * The agent. Completed by issue #4.
 */
public final class Core {

	public static Core getInstance() throws IOException {
		throw new UnsupportedOperationException("issue #4");
	}

	public IKnowledgeObjectRegister getKor() {
		throw new UnsupportedOperationException("issue #4");
	}

	public String getMyAgentID() {
		throw new UnsupportedOperationException("issue #4");
	}

	public IWorkerDispatcher getWorkerDispatcher() {
		throw new UnsupportedOperationException("issue #4");
	}
}
