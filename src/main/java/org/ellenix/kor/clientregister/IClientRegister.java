package org.ellenix.kor.clientregister;

import java.net.Inet4Address;
import java.net.Inet6Address;
import java.util.List;

import org.ellenix.transport.TransportAddress;

/**
 * The interface of the ClientRegister. The client register temporary stores
 * information about the mirrors of the central KORs, e.g., how far the in sync
 * they are. This is a central KOR feature because of the connectivity and
 * synchronization features requiring this temporary data.
 *
 */
public interface IClientRegister {

    // client register specific functions

    /**
     * Checks if a client with a certain ID is registered inside the client
     * register.
     *
     * @param id
     *               ID to check for
     * @return if the ID is contained in the client register
     */
    boolean containsClient(String id);


    /**
     * Gets a list of all clients registered in the client register.
     *
     * @return List of all clients registered.
     */
    List<String> getAllClientIDs();


    /**
     * Enables the activity tracker.
     */
    void enableTTLtracking();


    /**
     * Removes the block of information stored for a certain client ID
     *
     * @param id
     *               ID of the client to remove
     */
    void removeClient(String id);


    /**
     * Gets the number of time intervals since the last update from the client
     *
     * @param id
     *               ID of the client
     * @return number of intervals
     */
    int getTimeSinceLastUpdate(String id);


    // basic information

    /**
     * Gets the version of the KOR known to the client with given ID
     *
     * @param id
     *               ID of the client
     * @return Current KOR version known to client
     */
    Long getKorVersionId(String id);


    /**
     * Sets the version of the KOR known to the client with given ID
     *
     * @param id
     *               ID of the client
     * @param korVersion
     *               new KOR version known to client
     */
    void setKorVersionId(String id, Long korVersion);


    // connectivity/transport information

    /**
     * Set the IPv4 address of the client.
     *
     * @param id
     *               ID of the client
     * @param address
     *               new IPv4 address of the client
     */
    void setTransportIPv4Address(String id, Inet4Address address);


    /**
     * Gets the IPv4 address of the client.
     *
     * @param id
     *               ID of the client
     * @return IPv4 address of the client
     */
    Inet4Address getTransportIPv4Address(String id);


    /**
     * Set the IPv4 broadcast address of the client on his local network with a
     * specific ID.
     *
     * @param id
     *               ID of the client
     * @param address
     *               IPv4 broadcast address of the client
     */
    void setTransportIPv4BroadcastAddress(String id, Inet4Address address);


    /**
     * Gets the IPv4 broadcast address of the client.
     *
     * @param id
     *               ID of the client
     * @return IPv4 broadcast address of the client
     */
    Inet4Address getTransportIPv4BroadcastAddress(String id);


    /**
     * Sets the IPv6 address of the client.
     *
     * @param id
     *               ID of the client
     * @param address
     *               IPv6 address of the client
     */
    void setTransportIPv6Address(String id, Inet6Address address);


    /**
     * Gets the IPv6 address of the client.
     *
     * @param id
     *               ID of the client
     * @return IPv6 address of the client
     */
    Inet6Address getTransportIPv6Address(String id);


    /**
     * Sets the IPv6 multicast address of the client.
     *
     * @param id
     *               ID of the client
     * @param address
     *               IPv6 multicast address of the client
     */
    void setTransportIPv6MulticastAddress(String id, Inet6Address address);


    /**
     * Gets the IPv6 multicast address of the client.
     *
     * @param id
     *               ID of the client
     * @return IPv6 multicast address of the client
     */
    Inet6Address getTransportIPv6MulticastAddress(String id);


    /**
     * Sets the UDP port of the client.
     *
     * @param id
     *               ID of the client
     * @param port
     *               UDP port of the client
     */
    void setTransportUDPPort(String id, int port);


    /**
     * Gets the UDP port of the client.
     *
     * @param id
     *               ID of the client
     * @return UDP port of the client
     */
    Integer getTransportUDPPort(String id);


    /**
     * Sets the TCP port of the client.
     *
     * @param id
     *               ID of the client
     * @param port
     *               TCP port of the client
     */
    void setTransportTCPPort(String id, int port);


    /**
     * Gets the TCP port of the client.
     *
     * @param id
     *               ID of the client
     * @return TCP port of the client
     */
    Integer getTransportTCPPort(String id);


    /**
     * Sets the OSGI ID of the client.
     *
     * @param id
     *               ID of the client
     * @param osgiId
     *               Client's OSGI id
     */
    void setOsgiId(String id, String osgiId);


    /**
     * Gets the OSGI ID of the client.
     *
     * @param id
     *               ID of the client
     * @return OSGI ID of the client
     */
    String getOsgiId(String id);


    /**
     * Sets the transport protocols supported by the specified client. A message
     * is sent using a certain protocol.
     *
     * @param id
     *                               ID of the client
     * @param supportedProtocols
     *                               List of supported protocols
     */
    void setTransportProtocolsSupported(String id, List<String> supportedProtocols);


    /**
     * Gets the transport protocols supported by the specified client. A message
     * is sent using a certain protocol.
     *
     * @param id
     *               ID of the client
     * @return List of supported protocols
     */
    List<String> getTransportProtocolsSupported(String id);


    /**
     * Updates the ticks since last update of all clients by 1
     */
    void incrementAllTTL();


    /**
     * Gets all clients whose ticks since last update are above a threshold.
     *
     * @param threshold
     *               time until a client should be considered as alive
     * @return List of all unlive Clients
     */
    List<String> getClientsWithTTLabove(int threshold);


    // agent specific functions

    /**
     * Gets the ID of the client with which the register is associated with.
     *
     * @return client association ID of the register
     */
    String getMyId();


    /**
     * Gets the TransportAddress of the client (<code>null</code> if the
     * transport address is not yet (or no longer) known).
     *
     * @param id
     *               ID of the client
     * @return TransportAddress of the client (<code>null</code> if the
     *         transport address is not yet (or no longer) known)
     */
    TransportAddress getTransportAddress(String id);
}
