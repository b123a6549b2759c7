package org.ellenix.messaging.types;

import java.net.Inet4Address;
import java.net.Inet6Address;
import java.security.Key;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.crypto.spec.SecretKeySpec;
import javax.xml.bind.DatatypeConverter;

import org.apache.commons.lang3.StringEscapeUtils;
import org.ellenix.messagehandler.MessageHandler;
import org.ellenix.messaging.Message;

/**
 * A message to request the data stored in a given agent.
 * 
 */
public class RequestAgentData extends Message {

	/**
	 * the ID of this given agent.
	 */
	private String agentId;
	/**
	 * the <code>Inet4Address</code> of this agent.
	 */
	protected Inet4Address ipv4Address;
	/**
	 * the ipv4 broadcast address of this agent.
	 */
	protected Inet4Address ipv4Broadcast;

	/**
	 * the <code>Inet6Address</code> of this agent.
	 */
	protected Inet6Address ipv6Address;
	/**
	 * the ipv6 multicast address of this agent.
	 */
	protected Inet6Address ipv6Multicast;
	/**
	 * the OSGi ID of this agent.
	 */
	protected String osgiId;
	/**
	 * the list of protocols supported by this agent.
	 */
	protected List<String> supportedProtocols;
	/**
	 * the udpPort of the agent.
	 */
	protected int udpPort;
	/**
	 * the tcpPort of the agent.
	 */
	protected int tcpPort;
	/**
	 * the system symetric secret key of this agent.
	 */
	protected Key symKey;
	
	/**
	 * the KOR version ID of this agent.
	 */
	protected long korVersionId;
	
	/**
	 * Gets the data of the ipv4Address.
	 * 
	 * @return ipv4 address
	 */
	public final Inet4Address getIpv4Address() {
		return this.ipv4Address;
	}

	/**
	 * Sets the ipv4 address.
	 * 
	 * @param ipv4Address
	 *            the ipv4 address to set
	 */
	public final void setIpv4Address(final Inet4Address ipv4Address) {
		this.ipv4Address = ipv4Address;
	}

	/**
	 * Gets the data of the ipv4Broadcast.
	 * 
	 * @return ipv4Broadcast address
	 */
	public final Inet4Address getIpv4Broadcast() {
		return this.ipv4Broadcast;
	}

	/**
	 * Gets the korVersion Id.
	 * 
	 * @return the KOR version ID
	 */
	public final long getKorVersionId() {
		return this.korVersionId;
	}

	/**
	 * Sets the korVersion Id.
	 */
	public final void setKorVersionId(final long korId) {
		this.korVersionId = korId;
	}
	
	
	/**
	 * Sets the ipv4 broacast address.
	 * 
	 * @param ipv4BroadcastAddress
	 *            the ipv4BroadcastAddress to set
	 */
	public final void setIpv4Broadcast(
			final Inet4Address ipv4BroadcastAddress) {
		this.ipv4Broadcast = ipv4BroadcastAddress;
	}

	/**
	 * Gets the data of the ipv6Address.
	 * 
	 * @return ipv6 address
	 */
	public final Inet6Address getIpv6Address() {
		return this.ipv6Address;
	}

	/**
	 * Sets the ipv6 address.
	 * 
	 * @param ipv6Address
	 *            the ipv6 address to set
	 */
	public final void setIpv6Address(final Inet6Address ipv6Address) {
		this.ipv6Address = ipv6Address;
	}

	/**
	 * Gets the data of the ipv6Multicast.
	 * 
	 * @return ipv6 multicast address
	 */
	public final Inet6Address getIpv6Multicast() {
		return this.ipv6Multicast;
	}

	/**
	 * Sets the ipv6 multicast address.
	 * 
	 * @param ipv6MulticastAddress
	 *            the ipv6 multicast address to set
	 */
	public final void setIpv6Multicast(
			final Inet6Address ipv6MulticastAddress) {
		this.ipv6Multicast = ipv6MulticastAddress;
	}

	/**
	 * Gets the data of the osgiId field.
	 * 
	 * @return OSGi ID
	 */
	public final String getOsgiId() {
		return this.osgiId;
	}

	/**
	 * Sets the OSGi ID.
	 * 
	 * @param osgiIdentifier
	 *            the OSGi ID
	 */
	public final void setOsgiId(final String osgiIdentifier) {
		this.osgiId = osgiIdentifier;
	}

	/**
	 * Gets the supported protocols.
	 * 
	 * @return the supported protocols
	 */
	public final List<String> getSupportedProtocols() {
		return this.supportedProtocols;
	}

	/**
	 * Sets the supported protocols.
	 * 
	 * @param supportedProtocols
	 *            the supported protocols to set
	 */
	public final void setSupportedProtocols(final List<String> supportedProtocols) {
		this.supportedProtocols = supportedProtocols;
	}

	/**
	 * Gets the agent ID.
	 * 
	 * @return the agent ID
	 */
	public final String getAgentId() {
		return this.agentId;
	}

	/**
	 * Sets the agent ID.
	 * 
	 * @param agentId
	 *            the agent ID to set
	 */
	public final void setAgentId(final String agentId) {
		this.agentId = agentId;
	}

	/**
	 * Sets the listening UDP Port to the given Port.
	 * 
	 * @param newUdpPort
	 *            - the new UDP Port
	 */
	public final void setUdpPort(final int newUdpPort) {
		this.udpPort = newUdpPort;
	}

	/**
	 * Gets the UDP Port that the agent is listening on.
	 * 
	 * @return the UDP Port the agent is listening on
	 */
	public final int getUdpPort() {
		return this.udpPort;
	}

	/**
	 * Sets the listening TCP Port to the given Port.
	 * 
	 * @param newTcpPort
	 *            - the new TCP Port
	 */
	public final void setTcpPort(final int newTcpPort) {
		this.tcpPort = newTcpPort;
	}

	/**
	 * Gets the TCP Port that the agent is listening on.
	 * 
	 * @return the TCP Port the agent is listening on
	 */
	public final int getTcpPort() {
		return this.tcpPort;
	}

	/**
	 * @param symKey
	 *            the symKey to set
	 */
	public final void setSymKey(final Key symKey) {
		this.symKey = symKey;
	}

	/**
	 * @return the symKey
	 */
	public final Key getSymKey() {
		return symKey;
	}

	/**
	 * Each tag name here must match the key read in finishDeserializationFromHashMap. Address tags
	 * are written only when the field is set.
	 */
	@Override
	public final String getTypeSpecificContentAsXML() {
		StringBuilder result = new StringBuilder();

		if (this.ipv4Address != null) {
			result.append("<ip4addr>");
			result.append(MessageHandler
					.serializeInetAddress(this.ipv4Address));
			result.append("</ip4addr>");
		}

		if (this.ipv4Broadcast != null) {
			result.append("<ip4bc>");
			result.append(MessageHandler
					.serializeInetAddress(this.ipv4Broadcast));
			result.append("</ip4bc>");
		}

		if (this.ipv6Address != null) {
			result.append("<ip6addr>");
			result.append(MessageHandler
					.serializeInetAddress(this.ipv6Address));
			result.append("</ip6addr>");
		}

		if (this.ipv6Multicast != null) {
			result.append("<ip6mc>");
			result.append(MessageHandler
					.serializeInetAddress(this.ipv6Multicast));
			result.append("</ip6mc>");
		}
		// The key is sent as Base64 of its encoded bytes only. The algorithm name is not part of
		// the message.
		if (this.symKey != null) {
			result.append("<key>");
			result.append(DatatypeConverter.printBase64Binary(this.symKey.getEncoded()));
			result.append("</key>");
		}

		if (this.osgiId != null) {
			result.append("<osgiIdentifier>");
			result.append(StringEscapeUtils.escapeXml(this.osgiId));
			result.append("</osgiIdentifier>");
		}
		
		// List.toString gives a form like "[tcp, udp]". The reader strips the brackets and splits
		// on ", ", so a protocol name containing ", " comes back as two entries.
		if (this.supportedProtocols != null) {
			result.append("<protocols>");
			result.append(StringEscapeUtils.escapeXml(this.supportedProtocols.toString()));
			result.append("</protocols>");
		}
		
		// Ports are always written, as 0 when never set.
		result.append("<udpPort>" + this.udpPort + "</udpPort>");
		result.append("<tcpPort>" + this.tcpPort + "</tcpPort>");
		

		if (this.agentId != null) {
			result.append("<agentId>" + StringEscapeUtils.escapeXml(this.agentId) + "</agentId>");
		}

		return result.toString();
	}


	/**
	 * A null or empty map changes nothing, and a missing key keeps the field's current value.
	 */
	@Override
	public void finishDeserializationFromHashMap(final Map<String, String> map) {
		if (map == null || map.size() == 0) {
			return;
		}

		try {

			// Each cast assumes the tag holds an address of the matching family. A mismatch throws
			// ClassCastException, which is not caught here.
			if (map.containsKey("ip4addr")) {
				setIpv4Address((Inet4Address) MessageHandler
						.deserializeInetAddress(map.get("ip4addr")));
			}
			if (map.containsKey("ip4bc")) {
				setIpv4Broadcast((Inet4Address) MessageHandler
						.deserializeInetAddress(map.get("ip4bc")));
			}
			if (map.containsKey("ip6addr")) {
				setIpv6Address((Inet6Address) MessageHandler
						.deserializeInetAddress(map.get("ip6addr")));
			}
			if (map.containsKey("ip6mc")) {
				setIpv6Multicast((Inet6Address) MessageHandler
						.deserializeInetAddress(map.get("ip6mc")));
			}
			
			if (map.containsKey("key")) {
				// Since only raw bytes arrive, every received key is labelled AES, whatever
				// algorithm it had when sent.
				this.setSymKey(new SecretKeySpec(DatatypeConverter.parseBase64Binary(
						map.get("key")), "AES"));
			}

			if (map.containsKey("osgiIdentifier")) {
				setOsgiId(map.get("osgiIdentifier"));
			}
			
			if (map.containsKey("protocols")) {
				// For example, "[tcp, udp]" becomes ["tcp", "udp"], and "[]" an empty list. The
				// list is fixed-size, so adding to it throws.
				String protocolString = map.get("protocols");

				// strip the surrounding brackets of the serialized list
				List<String> protocols = "[]".equals(protocolString) ? Collections.<String>emptyList()
						: Arrays.asList(protocolString.substring(1,
						Math.max(1, protocolString.length() - 1)).split(", "));
				setSupportedProtocols(protocols);
			}

			if (map.containsKey("udpPort")) {
				this.setUdpPort(Integer.parseInt(map.get("udpPort")));
			}
			if (map.containsKey("tcpPort")) {
				this.setTcpPort(Integer.parseInt(map.get("tcpPort")));
			}

			// This is read after the ports, so a malformed port number leaves the agent ID unset.
			if (map.containsKey("agentId")) {
				setAgentId(map.get("agentId"));
			}
		} catch (NumberFormatException e) {
			// a malformed port ends deserialization; remaining fields are skipped
		}

	}
}
