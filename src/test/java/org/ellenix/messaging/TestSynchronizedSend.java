/*
 * Tests request-response over WorkerDispatcher.sendSynchronized. The observer stands in for the
 * other side: it answers a request whose value is "ask" by feeding back a serialized response with
 * the same id through update. The returned future yields that response, while a request that gets
 * no answer yields null once the 300 sync timeout has passed.
 */
package org.ellenix.messaging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.ellenix.messaging.types.SetKnowledge;
import org.junit.Test;

public class TestSynchronizedSend {

	@Test
	public void testResponseWithSameIdIsReturnedElseNullAfterTimeout() throws Exception {
		final WorkerDispatcher wd = new WorkerDispatcher();
		wd.setLocalId("me");
		// Bounds the wait in the silent case, so the test's second get returns null instead of
		// hanging.
		wd.setSyncMessageTimeout(300);
		// the other side answers requests whose value is "ask"
		wd.addNewObserver((o, arg) -> {
			SetKnowledge request = (SetKnowledge) arg;
			if ("ask".equals(request.getValue())) {
				SetKnowledge response = new SetKnowledge();
				// The response carries the request's id; that shared id is how the dispatcher
				// pairs the response with the waiting call.
				response.setId(request.getId());
				response.setResponse(true);
				response.setSourceId("other");
				response.setValue("answer");
				// Passing bytes to update makes the response look as if it had been received over
				// a transport.
				wd.update(null, response.getSerialized());
			}
		});
		new Thread(wd).start();

		SetKnowledge ask = new SetKnowledge();
		ask.setValue("ask");
		Message response = wd.sendSynchronized(ask).get();
		assertEquals(ask.getId(), response.getId());
		assertEquals("answer", ((SetKnowledge) response).getValue());

		SetKnowledge silent = new SetKnowledge();
		silent.setValue("silent");
		// No answer comes for "silent", so get returns null once the timeout passes.
		assertNull(wd.sendSynchronized(silent).get());
		wd.shutdown();
	}
}
