package org.ellenix.worker;

import org.ellenix.messaging.Message;

/**
 * Does what one received message asks for. Completed by issue #4.
 */
public abstract class Worker implements Runnable {

	public abstract void setTask(Message msg);
}
