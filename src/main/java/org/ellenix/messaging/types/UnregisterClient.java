package org.ellenix.messaging.types;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Map;

import org.apache.commons.lang3.StringEscapeUtils;
import org.ellenix.messaging.Message;
import org.ellenix.transport.TransportAddress;
import org.ellenix.transport.stream.StreamTransport;

/**
 * This class represents a UnregisterClient message, which is used to unregister
 * a clients TCP/UDP Port.
 * 
 */
public class UnregisterClient extends Message {
	private String clientId;
	private int clientPort;

	/**
	 * Constructs an empty UnregisterClient message.
	 */
	public UnregisterClient() {
		
	}
	
	/**
	 * Constructs a UnregisterClient message addressed to the local agent.
	 * 
	 * @param id
	 *            - the clients ID
	 * @param port
	 *            - the clients TCP/UDP Port
	 */
	public UnregisterClient(final String id, final int port) {
		// The fields are set before the try block, so they keep their values if setting up the
		// address fails.
		this.clientId = id;
		this.clientPort = port;

		try {
			this.setSourceId("");
			// Every message built by this constructor goes to the loopback address on the default port
			// with an empty source ID.
			this.setDestinationAddress(new TransportAddress(InetAddress.getByName("127.0.0.1"), StreamTransport.DEFAULT_PORT));
			
		} catch (UnknownHostException e) {
			// A failure is only printed. The message is still created, possibly without a
			// destination.
			e.printStackTrace();
		} catch (NullPointerException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Gets the clients ID.
	 * 
	 * @return the clients ID
	 */
	public final String getClientId() {
		return this.clientId;
	}

	/**
	 * Sets the clients ID.
	 * 
	 * @param id
	 *            the clients ID
	 */
	public final void setClientId(final String id) {
		this.clientId = id;
	}

	/**
	 * Gets the clients Port.
	 * 
	 * @return the clients Port
	 */
	public final int getClientPort() {
		return this.clientPort;
	}

	/**
	 * Sets the clients Port.
	 * 
	 * @param port
	 *            the clients Port
	 */
	public final void setClientPort(final int port) {
		this.clientPort = port;
	}

	@Override
	public final String getTypeSpecificContentAsXML() {
		StringBuilder result = new StringBuilder();
		// The id is written when set; the port always, as 0 when never set.
		if (this.clientId != null) {
			result.append("<cId>");
			result.append(StringEscapeUtils.escapeXml(this.clientId));
			result.append("</cId>");
		}
		result.append("<cPort>");
		result.append(this.clientPort);
		result.append("</cPort>");
		return result.toString();
	}

	@Override
	public final void finishDeserializationFromHashMap(
			final Map<String, String> map) {
		if (map == null || map.size() == 0) {
			return;
		}
		if (map.containsKey("cId")) {
			this.clientId = map.get("cId");
		}

		if (map.containsKey("cPort")) {
			// A non-numeric port throws NumberFormatException out of this method, after cId has
			// already been applied.
			this.clientPort = Integer.parseInt(map.get("cPort"));
		}
	}
}
