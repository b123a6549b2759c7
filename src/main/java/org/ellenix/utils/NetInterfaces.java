package org.ellenix.utils;

import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

import org.ellenix.config.DssosGlobals;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class can be used to get the settings given via the configurations (e.g. resources)
 *
 *
 */
public final class NetInterfaces {

	private static final Logger LOGGER = LoggerFactory.getLogger(NetInterfaces.class);

	/**
	 * The currently configured network interface.
	 */
	private static NetworkInterface cfgInterface = null;

	/**
	 * Instantiates a new net interfaces.
	 */
	private NetInterfaces() {
	}

	/**
	 * This function returns the names of all interfaces, no matter if connected / loopback / IPv4
	 * supported or not.
	 *
	 * @return a List of all network interface names
	 */
	public static List<String> getAllInterfaceNames() {
		final ArrayList<String> res = new ArrayList<String>();
		try {
			final Enumeration<NetworkInterface> netInterfaces = NetworkInterface
					.getNetworkInterfaces();
			for (final NetworkInterface ni : Collections.list(netInterfaces)) {
				res.add(ni.getName());
			}
			return res;
		} catch (final SocketException e) {
			LOGGER.debug(e.getMessage());
			return res;
		}
	}

	/**
	 * Gets the addresses of an interface.
	 *
	 * @param iface the iface
	 * @param includeBcMc if is set to true, the returned list contains broadcast and multicast
	 *            addresses (otherwise, just unicast addresses), e.g. for binding to specific
	 *            interfaces
	 * @return a list of all inetAddresses of a given NetworkInterface
	 */
	public static List<InetAddress> getInterfaceInetAddresses(final NetworkInterface iface,
			final boolean includeBcMc) {

		final List<InetAddress> res = new ArrayList<InetAddress>();

		if (iface == null) {
			return res;
		}

		final String osName = System.getProperty("os.name").toLowerCase();

		final List<InterfaceAddress> addresses = iface.getInterfaceAddresses();

		for (final InterfaceAddress ifAddress : addresses) {

			final InetAddress address = ifAddress.getAddress();
			final InetAddress broadcast = ifAddress.getBroadcast();

			if (includeBcMc && address instanceof Inet6Address && address.isMulticastAddress()) {
				res.add(address);
			} else if (address instanceof Inet4Address) {
				res.add(address);
				// Windows binds to broadcast address as well as to inetaddress, linux sends directly
				// to broadcast address
			}
			if (includeBcMc && broadcast != null && !osName.contains("windows")) {
				res.add(ifAddress.getBroadcast());
			}
		}

		if (res.isEmpty()) {
			throw new RuntimeException(
					"Cannot determine valid addresses for the requested interface(s)");
		}

		return res;
	}

	/**
	 * getInet4BroadcastAddress. From a given NetworkInterface it returns the bradcastAddress as
	 * Inet4Address. NULL is returned if no broadcast address is found.
	 *
	 * @param nif the NetworkInterface
	 * @return either Inet4Address or NULL on error
	 */
	public static Inet4Address getInet4BroadcastAddress(final NetworkInterface nif) {

		final List<InterfaceAddress> addresses = nif.getInterfaceAddresses();

		for (final InterfaceAddress ifAddress : addresses) {

			final InetAddress address = ifAddress.getBroadcast();
			if (address != null && address instanceof Inet4Address) {
				return (Inet4Address) address;
			}
		}

		return null;
	}

	/**
	 * Return the interfaces first multicast address or null if the interface doesn't have one
	 *
	 * @param nif the interface
	 * @return Multicast address or null
	 */
	public static Inet6Address getInet6MulticastAddress(final NetworkInterface nif) {

		final List<InterfaceAddress> addresses = nif.getInterfaceAddresses();

		for (final InterfaceAddress ifAddress : addresses) {

			final InetAddress address = ifAddress.getAddress();
			if (address != null && address instanceof Inet6Address && address.isMulticastAddress()) {
				return (Inet6Address) address;
			}
		}

		return null;
	}

	/**
	 * Get the network interface specified in the application config - with fallbacks!
	 *
	 * @return a NetworkInterface to be used
	 * @throws SocketException is thrown if an I/O error occurs in .getByName()
	 */
	public static NetworkInterface getConfiguredInterface() throws SocketException {

		if (cfgInterface != null) {
			return cfgInterface;
		}

		boolean error = false;

		final String ifName = DssosGlobals.getProperty("network.interface");

		if (ifName == null) {
			LOGGER.debug("Config is missing key 'network.interface'.");
			error = true;
		}

		if (ifName != null && ifName.trim().isEmpty()) {
			LOGGER.debug("The config value for 'network.interface' does not contain a valid string: {}", ifName);
			error = true;
		}

		try {
			if (!error && NetworkInterface.getByName(ifName) == null) {
				LOGGER.debug("Config contains invalid interface name '{}'", ifName);
				error = true;
			}
		} catch (final SocketException e) {
			LOGGER.debug(e.getMessage());
			error = true;
		}

		// make a nice overview string of all available interfaces
		final String lineSep = System.getProperty("line.separator");
		final StringBuilder sb = new StringBuilder();
		sb.append("Available interfaces: " + lineSep);
		try {
			final List<NetworkInterface> interfaces = Collections.list(NetworkInterface
					.getNetworkInterfaces());

			for (final NetworkInterface ni : interfaces) {
				sb.append("\t" + ni.getDisplayName() + " (" + ni.getName() + ") @ ");
				for (final InetAddress niAddress : Collections.list(ni.getInetAddresses())) {
					sb.append(niAddress + " ");
				}
				sb.append(lineSep);
			}

		} catch (final RuntimeException e) {
			LOGGER.warn(e.getMessage(), e);
		} catch (final SocketException e) {
			LOGGER.warn(e.getMessage(), e);
		}
		LOGGER.info(sb.toString());

		// always get a fallback
		NetworkInterface loopback = null;
		try {
			loopback = NetworkInterface.getByInetAddress(InetAddress.getByName("127.0.0.1"));
		} catch (final SocketException e) {
			// try to get lo/lo0
			try {
				loopback = NetworkInterface.getByName("lo");
			} catch (final SocketException e2) {
				loopback = NetworkInterface.getByName("lo0");
			}
			LOGGER.warn("Error determining network interface.", e);
		} catch (final UnknownHostException e) {
			// if not available try to find it (interface might not be configured)
			try {
				loopback = NetworkInterface.getByName("lo");
			} catch (final SocketException e2) {
				loopback = NetworkInterface.getByName("lo0");
			}
			LOGGER.warn("Error determining network interface.", e);
		}

		NetworkInterface result;

		if (error) {
			if (loopback == null) {
				throw new RuntimeException(
						"Could not find configured interface or valid fallback interface!");
			} else {
				LOGGER.info("Error finding configured interface '{}', using fallback: {}", ifName,
						loopback);
				result = loopback;
			}
		} else {
			LOGGER.info("Using configured interface: {}", ifName);
			result = NetworkInterface.getByName(ifName);
		}

		if (!validateInterface(result)) {
			throw new RuntimeException(
					"Specified interface does not meet requirements (e.g. no broadcast address for ipv4 udp)");
		}
		cfgInterface = result;
		return cfgInterface;
	}

	/**
	 * Verifies whether the configured interface is suitable for our purposes.
	 *
	 * @param configInterface the interface to check
	 * @return true if this is a suitable interface, false otherwise
	 */
	private static boolean validateInterface(final NetworkInterface configInterface) {

		boolean hasBroadcast = false;
		try {
			if (configInterface.isLoopback()) {
				return true;
			}
		} catch (final SocketException e) {
			return false;
		}

		final List<InterfaceAddress> addresses = configInterface.getInterfaceAddresses();

		for (final InterfaceAddress address : addresses) {
			if (address.getAddress() instanceof Inet4Address && address.getBroadcast() != null) {
				hasBroadcast = true;
			}
		}

		return hasBroadcast;
	}
}
