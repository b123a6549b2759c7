/*
 * Names a message's peer either by IP address, with or without a port, or by OSGi identifier; each
 * constructor sets only its own fields and leaves the rest null, and only the port can change
 * later.
 */
package org.ellenix.transport;

import java.net.InetAddress;

/**
 * Where a message goes or comes from: an IP address with an optional port, or an OSGi identifier.
 */
public class TransportAddress {
	private InetAddress ipAddress;
	private Integer port;
	private String osgiIdentifier;

	public TransportAddress(final String osgiIdentifier) {
		this.osgiIdentifier = osgiIdentifier;
	}

	public TransportAddress(final InetAddress ipAddress) {
		this.ipAddress = ipAddress;
	}

	public TransportAddress(final InetAddress ipAddress, final Integer port) {
		this.ipAddress = ipAddress;
		this.port = port;
	}

	public final InetAddress getIpAddress() {
		return ipAddress;
	}

	public final Integer getPort() {
		return port;
	}

	/**
	 * Lets a port be added to an address that was built from an IP alone.
	 */
	public final void setPort(final Integer port) {
		this.port = port;
	}

	public final String getOsgiIdentifier() {
		return osgiIdentifier;
	}

	@Override
	public final String toString() {
		// An address with port 5000 prints its host address followed by ":5000" inside brackets,
		// and an OSGi-only address prints as "[ osgi:" followed by its id and "]".
		return "[" + (ipAddress != null ? ipAddress.getHostAddress() : "") + (port != null ? ":" + port : "")
				+ (osgiIdentifier != null ? " osgi:" + osgiIdentifier : "") + "]";
	}
}
