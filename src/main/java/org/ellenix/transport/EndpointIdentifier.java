/*
 * A settable pair of network interface and port naming one listening endpoint; either part stays
 * null until it is set.
 */
package org.ellenix.transport;

import java.net.NetworkInterface;

/**
 * The network interface and port a transport listens on.
 */
public class EndpointIdentifier {
	private NetworkInterface iface;
	private Integer port;

	public final NetworkInterface getInterface() {
		return iface;
	}

	public final void setInterface(final NetworkInterface iface) {
		this.iface = iface;
	}

	public final Integer getPort() {
		return port;
	}

	public final void setPort(final Integer port) {
		this.port = port;
	}

	@Override
	public final String toString() {
		// With neither part set this prints "null:null".
		return (iface != null ? iface.getName() : "null") + ":" + port;
	}
}
