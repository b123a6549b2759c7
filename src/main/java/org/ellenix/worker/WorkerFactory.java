package org.ellenix.worker;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.ellenix.agenthandler.AgentHandler;
import org.ellenix.kor.IKnowledgeObjectRegister;
import org.ellenix.kor.clientregister.AgentRegister;
import org.ellenix.kor.clientregister.ClientRegister;
import org.ellenix.kor.modelrepository.ModelRepository;
import org.ellenix.kor.nodetree.NodeTree;
import org.ellenix.messagehandler.IMessageHandler;
import org.ellenix.messaging.IWorkerDispatcher;
import org.ellenix.messaging.Message;
import org.ellenix.messaging.WorkerDispatcher;
import org.ellenix.messaging.types.AbstractRemoteKORUpdate;
import org.ellenix.messaging.types.GetKnowledge;
import org.ellenix.messaging.types.Handshake;
import org.ellenix.messaging.types.KORUpdateRequest;
import org.ellenix.messaging.types.Ping;
import org.ellenix.messaging.types.RegisterService;
import org.ellenix.messaging.types.RegisterVirtualNode;
import org.ellenix.messaging.types.RemoteKORUpdate;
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

	/**
	 * The subtree address of each registered service, by service id.
	 */
	private static final Map<String, String> SERVICES = new ConcurrentHashMap<String, String>();

	/**
	 * The id of the service that answers the requests at and below each virtual node, by the
	 * node's well-formed address.
	 */
	private static final Map<String, String> VIRTUAL_NODES = new ConcurrentHashMap<String, String>();

	static {
		JOBS.put(Ping.class, (w, m) -> {
			final Ping ping = (Ping) m;
			final AgentRegister ar = w.ah.getAgentRegister();
			final String group = ar.getMyGroupId();
			if (group == null) {
				// still waiting for an offer to join a group
				return null;
			}
			if (!ar.containsClient(ping.getSourceId()) || ping.getGroupId() == null) {
				// a new agent, one of the group this agent does not know, or a known one that
				// restarted and waits for an offer: offer a handshake, at most every REHANDSHAKE_DELAY
				if ((ping.getGroupId() == null || group.equals(ping.getGroupId())) && System.currentTimeMillis()
						- ar.getHandshakeOfferTimestamp() > AgentRegister.REHANDSHAKE_DELAY) {
					ar.setHandshakeOfferTimestamp(System.currentTimeMillis());
					w.wd.send(handshake(ar, WorkerDispatcher.BROADCAST_ID));
				}
				return null;
			}
			return ar.handleAlivePingMessage(ping) ? m : null;
		});
		JOBS.put(RemoteKORUpdate.class, (w, m) -> {
			w.ah.getAgentRegister().handleKORUpdateMessage((RemoteKORUpdate) m);
			return null;
		});
		JOBS.put(KORUpdateRequest.class, (w, m) -> {
			final AbstractRemoteKORUpdate update = w.ah.getAgentRegister().getStructureUpdateMessageSinceID(
					((KORUpdateRequest) m).getStructureUpdateReference());
			update.setDestinationId(m.getSourceId());
			update.setDestinationAddress(null);
			w.wd.send(update);
			return null;
		});
		JOBS.put(Handshake.class, (w, m) -> {
			final Handshake offer = (Handshake) m;
			final AgentRegister ar = w.ah.getAgentRegister();
			final String other = offer.getAgentId();
			if (other == null || other.equals(ar.getMyId())) {
				return null;
			}
			if (!ar.isWaitingForHandshakeOffer() && !ar.getMyGroupId().equals(offer.getGroupId())) {
				return null;
			}
			final boolean known = ar.containsClient(other);
			// entered before a new agent joins the group, as its pings are handled from then on
			enter(ar, offer);
			if (ar.isWaitingForHandshakeOffer()) {
				// a new agent joins the offering agent's group
				ar.setMyGroupId(offer.getGroupId());
				ar.setMySymKey(offer.getSymKey());
				ar.setWaitingForHandshakeOffer(false);
			}
			if (!known) {
				// answer with its own handshake, so that the other agent enters this one too
				w.wd.send(handshake(ar, other));
			}
			return null;
		});
		JOBS.put(SetKnowledge.class, (w, m) -> {
			final SetKnowledge set = (SetKnowledge) m;
			if (forward(w, m, set.getAddress())) {
				return null;
			}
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
			// a client that sends its own data is entered in the client register
			if (data.getAgentId() != null) {
				enter(w.ah.getClientRegister(), data);
			}
			describe(w.ah.getAgentRegister(), data);
			return m;
		});
		JOBS.put(UnregisterClient.class, (w, m) -> {
			final UnregisterClient unregister = (UnregisterClient) m;
			// the answer goes to the client's address, which is gone from the register afterwards
			m.setDestinationAddress(w.ah.getClientRegister().getTransportAddress(unregister.getClientId()));
			w.ah.getClientRegister().removeClient(unregister.getClientId());
			// a service's virtual nodes and subtree go with it
			VIRTUAL_NODES.values().removeIf(unregister.getClientId()::equals);
			final String subtree = SERVICES.remove(unregister.getClientId());
			if (subtree != null) {
				w.kor.removeSubtree(subtree, unregister.getClientId());
			}
			return m;
		});
		JOBS.put(GetKnowledge.class, (w, m) -> {
			final GetKnowledge get = (GetKnowledge) m;
			if (forward(w, m, get.getAddress())) {
				return null;
			}
			get.setValue(w.kor.get(get.getAddress(), get.getUserId()));
			return m;
		});
		JOBS.put(RegisterService.class, (w, m) -> {
			final RegisterService register = (RegisterService) m;
			register.setAddress("/" + w.ah.getAgentRegister().getMyId() + "/" + m.getSourceId());
			w.kor.addSubtreeFromModelID(register.getAddress(), register.getModelId(), m.getSourceId());
			SERVICES.put(m.getSourceId(), register.getAddress());
			return m;
		});
		JOBS.put(RegisterVirtualNode.class, (w, m) -> {
			VIRTUAL_NODES.put(NodeTree.makeWellFormedAddress(((RegisterVirtualNode) m).getAddress()), m.getSourceId());
			return m;
		});
	}

	private WorkerFactory() {
	}

	/**
	 * Hands a request for an address at or below a virtual node to the service that registered
	 * the node; the Worker relays the service's answer to the requester.
	 *
	 * @return whether the request was forwarded
	 */
	private static boolean forward(final Worker w, final Message m, final String address) {
		for (String node = NodeTree.makeWellFormedAddress(address); !node.isEmpty(); node = node.substring(0,
				node.lastIndexOf('/'))) {
			final String service = VIRTUAL_NODES.get(node);
			if (service != null) {
				w.mh.addForwardDestinationMapping(m.getId().toString(), m.getSourceId(),
						w.ah.getClientRegister().getTransportAddress(m.getSourceId()));
				m.setDestinationId(service);
				w.wd.send(m);
				return true;
			}
		}
		return false;
	}

	/**
	 * Enters a client or agent with the data it sent in a register. The TCP port comes first: a
	 * ping of an agent that is listed without one drops the agent (AgentRegister).
	 */
	private static void enter(final ClientRegister register, final RequestAgentData data) {
		final String id = data.getAgentId();
		register.setTransportTCPPort(id, data.getTcpPort());
		if (data.getIpv4Address() != null) {
			register.setTransportIPv4Address(id, data.getIpv4Address());
		}
		if (data.getIpv4Broadcast() != null) {
			register.setTransportIPv4BroadcastAddress(id, data.getIpv4Broadcast());
		}
		if (data.getIpv6Address() != null) {
			register.setTransportIPv6Address(id, data.getIpv6Address());
		}
		if (data.getOsgiId() != null) {
			register.setOsgiId(id, data.getOsgiId());
		}
		register.setTransportUDPPort(id, data.getUdpPort());
	}

	/**
	 * Fills in the local agent's id, addresses and ports.
	 */
	private static void describe(final AgentRegister ar, final RequestAgentData data) {
		final String me = ar.getMyId();
		data.setAgentId(me);
		data.setIpv4Address(ar.getTransportIPv4Address(me));
		data.setIpv4Broadcast(ar.getTransportIPv4BroadcastAddress(me));
		data.setIpv6Address(ar.getTransportIPv6Address(me));
		data.setUdpPort(ar.getTransportUDPPort(me));
		data.setTcpPort(ar.getTransportTCPPort(me));
	}

	/**
	 * @return the local agent's handshake: its data, its group and the group's key
	 */
	private static Handshake handshake(final AgentRegister ar, final String destinationId) {
		final Handshake handshake = new Handshake();
		describe(ar, handshake);
		handshake.setGroupId(ar.getMyGroupId());
		handshake.setSymKey(ar.getMySymKey());
		handshake.setDestinationId(destinationId);
		return handshake;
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
