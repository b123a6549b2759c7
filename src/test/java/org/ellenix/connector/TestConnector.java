/*
 * Checks that Connector.registerService turns an agent's error answer into an AgentErrorException
 * carrying the agent's message. A StreamServer on the port set in agent.port plays the agent: each
 * message it receives is read as a RequestAgentData, marked as an error response and sent back to
 * the TCP port the connector put into it.
 */
package org.ellenix.connector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.net.InetAddress;
import java.net.InetSocketAddress;

import org.ellenix.core.AgentClient;
import org.ellenix.exceptions.AgentErrorException;
import org.ellenix.messagehandler.MessageHandler;
import org.ellenix.messaging.types.RequestAgentData;
import org.ellenix.transport.TransportAddress;
import org.ellenix.transport.stream.StreamClient;
import org.ellenix.transport.stream.StreamServer;
import org.junit.Test;

/**
 * A connector whose agent, a stand-in, refuses the service's registration.
 */
public class TestConnector {

	@Test
	public void testRefusalOfTheAgentIsAgentError() throws Exception {
		InetAddress loopback = InetAddress.getByName("127.0.0.1");
		int agentPort = AgentClient.freePort();
		// Set before the Connector is created, so it addresses the listener below.
		System.setProperty("agent.port", Integer.toString(agentPort));
		StreamClient sender = new StreamClient();
		StreamServer agent = new StreamServer(new InetSocketAddress(loopback, agentPort));
		// answers the RequestAgentData with an error, at the port the connector gave in it
		agent.setReceiveListener((source, data) -> {
			RequestAgentData request = (RequestAgentData) MessageHandler.deserializeFromByteArray(data);
			request.setResponse(true);
			request.setError(true);
			request.setErrorMessage("refused");
			sender.send(new TransportAddress(loopback, request.getTcpPort()), request.getSerialized());
		});
		new Thread(agent).start();
		Connector connector = new Connector();
		// The exception's message must equal the error message set by the listener.
		assertEquals("refused", assertThrows(AgentErrorException.class, () -> connector.registerService("S", "/m")).getMessage());
	}
}
