package org.ellenix.core;

import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.ellenix.messagehandler.MessageHandler;
import org.ellenix.messaging.Message;
import org.ellenix.messaging.types.RequestAgentData;
import org.ellenix.transport.TransportAddress;
import org.ellenix.transport.stream.StreamClient;
import org.ellenix.transport.stream.StreamServer;

/**
 * A client of an agent on this machine, speaking its protocol over TCP: it sends with a
 * StreamClient and receives on a StreamServer of its own.
 */
public class AgentClient {
	private final String id;
	private final TransportAddress agent;
	private final int port;
	private final StreamServer server;
	private final StreamClient client = new StreamClient();
	private final BlockingQueue<Message> received = new LinkedBlockingQueue<Message>();

	public AgentClient(final String id, final int agentPort) throws IOException {
		this.id = id;
		InetAddress loopback = InetAddress.getByName("127.0.0.1");
		this.agent = new TransportAddress(loopback, agentPort);
		this.port = freePort();
		server = new StreamServer(new InetSocketAddress(loopback, port));
		server.setReceiveListener((source, data) -> received.add(MessageHandler.deserializeFromByteArray(data)));
		new Thread(server).start();
	}

	public static int freePort() throws IOException {
		try (ServerSocket probe = new ServerSocket(0)) {
			return probe.getLocalPort();
		}
	}

	public int getPort() {
		return port;
	}

	/**
	 * Fills in this client's id, loopback address and port, as the agent enters them.
	 */
	public <T extends RequestAgentData> T describe(final T data) throws IOException {
		data.setAgentId(id);
		data.setIpv4Address((Inet4Address) InetAddress.getByName("127.0.0.1"));
		data.setUdpPort(port);
		data.setTcpPort(port);
		return data;
	}

	/**
	 * Sends a request from this client and waits for the answer with the request's id.
	 *
	 * @return the answer, or null if none came within 5 seconds
	 */
	public Message request(final Message msg) throws InterruptedException {
		send(msg);
		return next(msg.getId().toString(), 5000);
	}

	public void send(final Message msg) {
		msg.setSourceId(id);
		client.send(agent, msg.getSerialized());
	}

	/**
	 * @param idOrType the id or the simple class name of the awaited message
	 * @return the next received message with that id or type, or null if none came in time
	 */
	public Message next(final String idOrType, final long timeoutMs) throws InterruptedException {
		Message msg;
		while ((msg = received.poll(timeoutMs, TimeUnit.MILLISECONDS)) != null) {
			if (msg.getId().toString().equals(idOrType) || msg.getClass().getSimpleName().equals(idOrType)) {
				return msg;
			}
		}
		return null;
	}

	public void close() {
		server.shutdown();
		client.shutdown();
	}
}
