package org.ellenix.connector;

import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;

import org.ellenix.config.DssosGlobals;
import org.ellenix.exceptions.AgentCommunicationException;
import org.ellenix.exceptions.AgentErrorException;
import org.ellenix.exceptions.VslException;
import org.ellenix.kor.nodetree.NodeTree;
import org.ellenix.messagehandler.MessageHandler;
import org.ellenix.messaging.Message;
import org.ellenix.messaging.WorkerDispatcher;
import org.ellenix.messaging.types.GetKnowledge;
import org.ellenix.messaging.types.RegisterService;
import org.ellenix.messaging.types.RegisterVirtualNode;
import org.ellenix.messaging.types.RequestAgentData;
import org.ellenix.messaging.types.SetKnowledge;
import org.ellenix.messaging.types.UnregisterClient;
import org.ellenix.transport.EndpointIdentifier;
import org.ellenix.transport.TransportAddress;
import org.ellenix.transport.dispatcher.TransportDispatcher;
import org.ellenix.transport.stream.StreamTransport;
import org.ellenix.utils.NetInterfaces;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Connects a service to the agent on its machine over TCP: it registers the service and its
 * virtual nodes, and answers the requests that the agent forwards for a virtual node from the
 * node's handler. It must not share a JVM with an agent, as its MessageHandler clears the
 * agent's register reference.
 */
public class Connector {
	private static final Logger LOGGER = LoggerFactory.getLogger(Connector.class);

	/**
	 * Milliseconds a sent message lives and a request waits for its answer.
	 */
	public static final long WAIT_FOR_TCP_RESPONSE = 10000;

	private final TransportAddress agent;
	private final int port;
	private final WorkerDispatcher wd = new WorkerDispatcher();
	private final TransportDispatcher td;
	/**
	 * The handler of each virtual node, by its well-formed address.
	 */
	private final Map<String, IVirtualNodeHandler> handlers = new ConcurrentHashMap<String, IVirtualNodeHandler>();
	private String serviceId;
	private String korSubtree;

	/**
	 * Starts the transport on a free TCP port and the threads that pass the messages.
	 *
	 * @throws IOException
	 *             if the transport cannot be set up
	 */
	public Connector() throws IOException {
		agent = new TransportAddress(InetAddress.getByName("127.0.0.1"),
				DssosGlobals.getIntProperty("agent.port", StreamTransport.DEFAULT_PORT));
		try (ServerSocket probe = new ServerSocket(0)) {
			port = probe.getLocalPort();
		}
		final MessageHandler mh = new MessageHandler();
		final StreamTransport stream = new StreamTransport();
		td = new TransportDispatcher(null, stream);
		mh.addNewObserver(td);
		mh.addNewObserver(wd);
		// the responses go to the worker dispatcher, the requests forwarded by the agent come here
		mh.addNewObserver((o, arg) -> {
			if (arg instanceof byte[]) {
				answer(MessageHandler.deserializeFromByteArray((byte[]) arg));
			}
		});
		td.addNewObserver(mh);
		wd.addNewObserver(mh);
		wd.setSyncMessageTimeout((int) WAIT_FOR_TCP_RESPONSE);

		final EndpointIdentifier endpoint = new EndpointIdentifier();
		endpoint.setInterface(NetInterfaces.getConfiguredInterface());
		endpoint.setPort(port);
		stream.addConnectionEndpoint(endpoint);
		for (Runnable part : new Runnable[] {stream, td, wd}) {
			new Thread(part, part.getClass().getSimpleName()).start();
		}
	}

	/**
	 * Enters the service in the agent's client register and has the agent build the service's
	 * subtree "/&lt;agentId&gt;/&lt;serviceId&gt;" from the model.
	 *
	 * @throws AgentCommunicationException
	 *             if the agent does not answer in time
	 * @throws AgentErrorException
	 *             if the agent refuses
	 */
	public void registerService(final String serviceId, final String modelId) throws VslException {
		this.serviceId = serviceId;
		final RequestAgentData data = new RequestAgentData();
		data.setAgentId(serviceId);
		data.setIpv4Address((Inet4Address) agent.getIpAddress());
		data.setUdpPort(port);
		data.setTcpPort(port);
		request(data);
		final RegisterService register = new RegisterService();
		register.setModelId(modelId);
		korSubtree = ((RegisterService) request(register)).getAddress();
	}

	/**
	 * @return the address of the service's subtree, e.g. "/agent_1/SLMR"
	 */
	public String getKORSubtree() {
		return korSubtree;
	}

	/**
	 * Has the agent forward the requests for the address and below to this service, where the
	 * handler answers them.
	 *
	 * @throws AgentCommunicationException
	 *             if the agent does not answer in time
	 * @throws AgentErrorException
	 *             if the agent refuses
	 */
	public void registerVirtualNode(final String address, final IVirtualNodeHandler handler) throws VslException {
		handlers.put(NodeTree.makeWellFormedAddress(address), handler);
		final RegisterVirtualNode register = new RegisterVirtualNode();
		register.setAddress(address);
		request(register);
	}

	/**
	 * Unregisters the service from the agent and stops the connector's threads.
	 */
	public void shutdown() {
		try {
			request(new UnregisterClient(serviceId, port));
		} catch (VslException e) {
			LOGGER.warn("Unregistering {} failed: {}", serviceId, e.getMessage());
		}
		wd.shutdown();
		td.shutDown();
	}

	/**
	 * Sends a request to the agent and waits for its answer.
	 *
	 * @return the answer
	 */
	private Message request(final Message msg) throws AgentCommunicationException, AgentErrorException {
		Message answer = null;
		try {
			answer = wd.sendSynchronized(toAgent(msg)).get();
		} catch (InterruptedException | ExecutionException e) {
			LOGGER.debug("Waiting for the answer failed: {}", e.getMessage());
		}
		if (answer == null) {
			throw new AgentCommunicationException("No answer from the agent to " + msg.getClass().getSimpleName());
		}
		if (answer.isError()) {
			throw new AgentErrorException(answer.getErrorMessage());
		}
		return answer;
	}

	/**
	 * Answers a request that the agent forwarded for a virtual node from the node's handler; an
	 * exception of the handler makes it an error answer.
	 */
	private void answer(final Message msg) {
		if (msg == null || msg.isResponse()) {
			return;
		}
		try {
			if (msg instanceof SetKnowledge) {
				final SetKnowledge set = (SetKnowledge) msg;
				final String address = NodeTree.makeWellFormedAddress(set.getAddress());
				handlerOf(address).set(address, set.getValue(), set.getUserId());
			} else {
				final GetKnowledge get = (GetKnowledge) msg;
				final String address = NodeTree.makeWellFormedAddress(get.getAddress());
				get.setValue(handlerOf(address).get(address, get.getUserId()));
			}
		} catch (RuntimeException e) {
			LOGGER.debug("{} refused: {}", msg.getClass().getSimpleName(), e.getMessage());
			msg.setError(true);
			msg.setErrorMessage(e.getMessage());
		}
		msg.setResponse(true);
		wd.send(toAgent(msg));
	}

	/**
	 * @return the handler of the nearest virtual node at or above the address
	 */
	private IVirtualNodeHandler handlerOf(final String address) {
		for (String node = address; !node.isEmpty(); node = node.substring(0, node.lastIndexOf('/'))) {
			if (handlers.containsKey(node)) {
				return handlers.get(node);
			}
		}
		throw new IllegalArgumentException("No virtual node at or above " + address);
	}

	/**
	 * Addresses a message from this service to the agent.
	 */
	private Message toAgent(final Message msg) {
		msg.setSourceId(serviceId);
		msg.setDestinationId(null);
		msg.setDestinationAddress(agent);
		msg.setExpirationTime(0);
		return msg;
	}
}
