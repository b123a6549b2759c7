package org.ellenix.worker;

import java.util.HashMap;
import java.util.Map;

import org.ellenix.agenthandler.AgentHandler;
import org.ellenix.kor.IKnowledgeObjectRegister;
import org.ellenix.kor.clientregister.AgentRegister;
import org.ellenix.kor.clientregister.ClientRegister;
import org.ellenix.kor.modelrepository.ModelRepository;
import org.ellenix.messagehandler.IMessageHandler;
import org.ellenix.messaging.IWorkerDispatcher;
import org.ellenix.messaging.Message;
import org.ellenix.messaging.types.RemoveKnowledge;
import org.ellenix.messaging.types.RequestAgentData;
import org.ellenix.messaging.types.SearchNodeType;
import org.ellenix.messaging.types.SetKnowledge;
import org.ellenix.messaging.types.StoreNewModel;
import org.ellenix.messaging.types.Subscribe;
import org.ellenix.messaging.types.TAAbort;
import org.ellenix.messaging.types.TACommit;
import org.ellenix.messaging.types.TAStart;
import org.ellenix.messaging.types.UnlockSubtree;
import org.ellenix.messaging.types.UnregisterClient;
import org.ellenix.messaging.types.Unsubscribe;

/**
 * Creates the worker for a received message: what the agent does with each message type.
 */
public final class WorkerFactory {

	private static final Map<Class<? extends Message>, Worker.Job> JOBS = new HashMap<Class<? extends Message>, Worker.Job>();

	static {
		JOBS.put(SetKnowledge.class, (w, m) -> {
			final SetKnowledge set = (SetKnowledge) m;
			w.kor.setValue(set.getAddress(), set.getUserId(), set.getValue());
			return m;
		});
		JOBS.put(RemoveKnowledge.class, (w, m) -> {
			final RemoveKnowledge remove = (RemoveKnowledge) m;
			w.kor.removeSubtree(remove.getAddress(), remove.getUserId());
			return m;
		});
		JOBS.put(Subscribe.class, (w, m) -> {
			final Subscribe subscribe = (Subscribe) m;
			w.kor.addSubscriber(subscribe.getSubscriptionAddress(), subscribe.getUserId(), subscribe.getUserId());
			return m;
		});
		JOBS.put(Unsubscribe.class, (w, m) -> {
			final Unsubscribe unsubscribe = (Unsubscribe) m;
			w.kor.removeSubscriber(unsubscribe.getSubscriptionAddress(), unsubscribe.getUserId(), unsubscribe.getUserId());
			return m;
		});
		JOBS.put(TAStart.class, (w, m) -> {
			final TAStart start = (TAStart) m;
			w.kor.lockSubtree(start.getLockAddress(), start.getUserId());
			return m;
		});
		// The tree keeps no undo, so commit and abort both release the lock.
		JOBS.put(TACommit.class, (w, m) -> {
			final TACommit commit = (TACommit) m;
			w.kor.unlockSubtree(commit.getLockAddress(), commit.getUserId());
			return m;
		});
		JOBS.put(TAAbort.class, (w, m) -> {
			final TAAbort abort = (TAAbort) m;
			w.kor.unlockSubtree(abort.getLockAddress(), abort.getUserId());
			return m;
		});
		JOBS.put(UnlockSubtree.class, (w, m) -> {
			final UnlockSubtree unlock = (UnlockSubtree) m;
			w.kor.unlockSubtree(unlock.getAddress(), unlock.getUserId());
			return m;
		});
		JOBS.put(SearchNodeType.class, (w, m) -> {
			final SearchNodeType search = (SearchNodeType) m;
			search.setNodes(w.kor.getAccessibleAddressesOfType(search.getAddress(), search.getSearcherId(),
					search.getNodeType()));
			return m;
		});
		JOBS.put(StoreNewModel.class, (w, m) -> {
			final StoreNewModel store = (StoreNewModel) m;
			ModelRepository.getInstance().setModel(store.getModelId(), store.getModelXml());
			return m;
		});
		JOBS.put(RequestAgentData.class, (w, m) -> {
			final RequestAgentData data = (RequestAgentData) m;
			final AgentRegister ar = w.ah.getAgentRegister();
			final String client = data.getAgentId();
			if (client != null) {
				// a client that sends its own data is entered in the client register
				final ClientRegister cr = w.ah.getClientRegister();
				if (data.getIpv4Address() != null) {
					cr.setTransportIPv4Address(client, data.getIpv4Address());
				}
				if (data.getIpv6Address() != null) {
					cr.setTransportIPv6Address(client, data.getIpv6Address());
				}
				if (data.getOsgiId() != null) {
					cr.setOsgiId(client, data.getOsgiId());
				}
				cr.setTransportUDPPort(client, data.getUdpPort());
				cr.setTransportTCPPort(client, data.getTcpPort());
			}
			final String me = ar.getMyId();
			data.setAgentId(me);
			data.setIpv4Address(ar.getTransportIPv4Address(me));
			data.setIpv4Broadcast(ar.getTransportIPv4BroadcastAddress(me));
			data.setIpv6Address(ar.getTransportIPv6Address(me));
			data.setUdpPort(ar.getTransportUDPPort(me));
			data.setTcpPort(ar.getTransportTCPPort(me));
			return m;
		});
		JOBS.put(UnregisterClient.class, (w, m) -> {
			final UnregisterClient unregister = (UnregisterClient) m;
			// the answer goes to the client's address, which is gone from the register afterwards
			m.setDestinationAddress(w.ah.getClientRegister().getTransportAddress(unregister.getClientId()));
			w.ah.getClientRegister().removeClient(unregister.getClientId());
			return m;
		});
	}

	private WorkerFactory() {
	}

	/**
	 * @return the worker for the message type, or null if the agent has none
	 */
	public static Worker newWorker(final Class<? extends Message> type, final IWorkerDispatcher wd,
			final IMessageHandler mh, final AgentHandler ah, final IKnowledgeObjectRegister kor) {
		final Worker.Job job = JOBS.get(type);
		return job == null ? null : new Worker(job, wd, mh, ah, kor);
	}
}
