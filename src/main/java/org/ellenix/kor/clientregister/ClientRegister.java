package org.ellenix.kor.clientregister;

import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.ellenix.exceptions.ChildLockedException;
import org.ellenix.exceptions.ModelNotFoundException;
import org.ellenix.exceptions.NoPermissionException;
import org.ellenix.exceptions.NodeAlreadyExistingException;
import org.ellenix.exceptions.NodeLockedException;
import org.ellenix.exceptions.NodeNotExistingException;
import org.ellenix.exceptions.ParentLockedException;
import org.ellenix.exceptions.ParentNotExistingException;
import org.ellenix.exceptions.RequiredDataMissingException;
import org.ellenix.kor.IKnowledgeObjectRegister;
import org.ellenix.kor.nodetree.NodeTree;
import org.ellenix.messagehandler.MessageHandler;
import org.ellenix.transport.TransportAddress;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The implementation of the client register. This contains all information about
 * the personal data of the clients registerd at the KOR. For connectivity
 * reasons this is a core feature of the KOR and can not be disabled. The
 * current implementation follows the following data structure within the KOR:
 * <code><pre>
 * &lt;root /&gt;
 * `- base (ELLENIX)
 * |  `- clientRegister (/system/clientRegister)
 * |  |  `- agentId (/system/clientMetaData)
 * |  |  |  |- korVersionId (42)
 * |  |  |  |- timeSinceLastUpdate (9001)
 * |  |  |  |- hashPrefix
 * |  |  |  |- supportedProtocols
 * |  |  |  `- transport
 * |  |  |  |  |- IP
 * |  |  |  |  |  |- IPv4Address (192.168.15.4)
 * |  |  |  |  |  `- IPv6Address (2001::affe)
 * |  |  |  |  `- OSGI
 * |  |  |  |  |  `- id (fooBar)
 * </pre></code>
 *
 */
public class ClientRegister implements IClientRegister {

    private static final Logger LOGGER = LoggerFactory.getLogger(ClientRegister.class);

    /**
     * The XML definition of the agent-registers base node. The content of this
     * node is NOT equal to the content of the register (therefore it does not
     * show up in pretty-prints).
     */
    public static final String CLIENT_REGISTER_TYPE = "/system/clientRegister";

    /**
     * The XML definition of the client data nodes contained in the agent
     * register.
     */
    public static final String CLIENT_REGISTER_NODE_TYPE = "/system/clientMetaData";

    /**
     * The user Id of the agent registers user. Currently that is hard coded.
     * Needed to access the KOR for getting and setting data.
     */
    public static final String CLIENT_REGISTER_USER_ID = "clientRegister";


    private final IKnowledgeObjectRegister myKOR;
    /**
     * Contains all clientIDs that are currently registered at the client register
     * for better performance than running a nodetree search on every access.
     */
    private final ArrayList<String> clientIDs;
    /**
     * Well-formed form of the constructor's rootNode. Every client entry lives at myParentNode +
     * "/" + clientId, and pretty-printing reads from here.
     */
    private final String myParentNode;
    /**
     * Off until enableTTLtracking. While off, getTimeSinceLastUpdate returns 0,
     * getClientsWithTTLabove returns an empty list, and increments and resets do nothing. The inc
     * and reset helpers turn it off for the length of their own write.
     */
    private boolean trackTTL;


    /**
     * The subtree path where the clientRegister is located within the Knowledge
     * Object Register
     */
    public static final String CLIENTREGISTER_SUBTREE = "/clientRegister";





    /**
     * Constructor of the agent register.
     *
     * <ul>
     * <li>creates the register instance</li>
     * <li>removes a previously existing register subtree, if any</li>
     * <li>adds the root node of the register to the KOR</li>
     * </ul>
     *
     * @param rootNode
     *            the base node of the register (e.g., /base)
     * @param kor
     *            the KOR the register data is stored in
     */
    public ClientRegister(String rootNode, IKnowledgeObjectRegister kor) {

        this.myParentNode = NodeTree.makeWellFormedAddress(rootNode);
        this.myKOR = kor;
        this.trackTTL = false;
        this.clientIDs = new ArrayList<String>();


        // Probes for an existing register subtree and removes it. If get throws for any reason,
        // the subtree is taken as absent and only a trace message is logged.
        try {
            myKOR.get(rootNode, CLIENT_REGISTER_USER_ID);
            myKOR.removeSubtree(rootNode, CLIENT_REGISTER_USER_ID);
            LOGGER.debug("Removed register subtree {}.", rootNode);
        } catch (Exception e) {
            LOGGER.trace("Adding new {} subtree.", this.getClass().getSimpleName());
        }


        // add the root node for agent entries to the KOR
        try {
            // NodeAlreadyExistingException only logs a warning and the existing node is reused.
            // Construction fails only on a lock, a missing permission or a missing parent.
            myKOR.addNode(myParentNode, CLIENT_REGISTER_TYPE, CLIENT_REGISTER_USER_ID);
        } catch (NodeLockedException e) {
            LOGGER.error("Root of the KOR locked for {} to create root node of the agentRegister at {}", CLIENT_REGISTER_USER_ID,
                    myParentNode);
            throw new RuntimeException("Error creating the ClientRegister.");
        } catch (NoPermissionException e) {
            LOGGER.error("No permission for {} to create root node of the agentRegister at {}", CLIENT_REGISTER_USER_ID, myParentNode);
            throw new RuntimeException("Error creating the ClientRegister.");
        } catch (NodeAlreadyExistingException e) {
            LOGGER.warn("Root node of the agentRegister already existing at {}", myParentNode);
        } catch (ParentNotExistingException e) {
            LOGGER.error("Root of the KOR is not existing!");
            throw new RuntimeException("Error creating the ClientRegister.");
        }

    }



    /**
     * Add a client to the {@link ClientRegister}.
     *
     * @param id
     *            ID of the new client
     */
    private void addNewClient(String id) {

        // IDs are reduced to their target-service form, so the cached list and the KOR path use
        // the same key.
        String clientID = removeLocalPrefix(id);

        String nodeName = getClientFullAddress(clientID);

        try {
            // search for the agent
            synchronized (clientIDs) {
                // if the clientID is already contained in the client register
                if (clientIDs.contains(clientID)) {
                    // A client that is added again loses its old subtree. It then gets a subtree
                    // freshly built from the model, so values from its earlier registration are
                    // discarded.
                    clientIDs.remove(clientID);
                    // remove the subtree of the node and subsequently create a
                    // new one
                    myKOR.removeSubtree(nodeName, CLIENT_REGISTER_USER_ID);
                }
                // The ID is listed before its subtree is created, so if creation below fails and
                // is only logged, the ID still counts as registered. setValue calls this method
                // again when it hits NodeNotExistingException.
                clientIDs.add(clientID);
            }

            // the client is not yet in the KOR, yet. Create a subtree based
            // on the CLIENT_REGISTER_NODE_TYPE model ID
            myKOR.addSubtreeFromModelID(nodeName, CLIENT_REGISTER_NODE_TYPE, CLIENT_REGISTER_USER_ID);

        } catch (NodeLockedException e) {
            LOGGER.error("KOR locked for {} to create root node of the clientRegister at {}", CLIENT_REGISTER_USER_ID,
                    nodeName);
        } catch (NoPermissionException e) {
            LOGGER.error("No permission for {} to create node of the clientRegister at {}", CLIENT_REGISTER_USER_ID, nodeName);
        } catch (ParentNotExistingException e) {
            LOGGER.error("Root of the KOR is not existing for {}!", nodeName);
        } catch (RequiredDataMissingException e) {
            LOGGER.error("Required Data missing for {}: {}.", clientID, e.getMessage());
        } catch (ModelNotFoundException e) {
            LOGGER.error("Model {} not found as base for {}.", CLIENT_REGISTER_NODE_TYPE, clientID);
        } catch (Exception e) {
            LOGGER.error("Problems... {}", e.getMessage());
            LOGGER.trace("{}", e);
        }

    }


    /**
     * Return true if a given ID is contained in the client register.
     *
     * @param  id
     *             ID of the client to check for
     * @return     True if the Client is contained in the client register
     */
    @Override
    public final boolean containsClient(String id) {

        // Accepts both the raw ID and its target-service form, since entries are stored after
        // removeLocalPrefix. If getTargetServiceId yields null, that lookup just finds nothing.
        return clientIDs.contains(id) || clientIDs.contains(MessageHandler.getTargetServiceId(id));
    }


    /**
     * Returns a list of all client IDs contained in the {@link ClientRegister}.
     *
     * @return the list of all client IDs contained in the
     *         {@link ClientRegister}
     */
    @Override
    public final List<String> getAllClientIDs() {

        // Returns a copy, so callers can iterate or modify it without touching the register's own
        // list.
        return new ArrayList<String>(clientIDs);
    }


    /**
     * Transforms a local client ID to the address of the client within the KOR.
     *
     * @param  id
     *             ID of the client
     * @return     absolute address where the client takes place within the KOR
     */
    private String getClientFullAddress(String id) {

        String clientId = removeLocalPrefix(id);

        // Example: with myParentNode "/clientRegister" and id "agentId" the result is
        // "/clientRegister/agentId".
        return myParentNode + "/" + clientId;
    }


    /**
     * Use this to remove a client from the {@link ClientRegister}. You can not
     * access data that is associated with a client after it has been removed.
     *
     * @param  clientId ID of the client to be removed.
     */
    @Override
    public void removeClient(String clientId) {

        // Falls back to the target-service form only when the given ID is not stored as is. These
        // are the same two forms containsClient accepts.
        String id = clientId;
        if (!clientIDs.contains(id)) {
            id = MessageHandler.getTargetServiceId(clientId);
        }

        String nodeAddress = getClientFullAddress(id);


        synchronized (clientIDs) {
            try {
                // The ID leaves the list before the KOR call. It is gone from clientIDs even when
                // removing the subtree throws and is only logged.
                clientIDs.remove(id);
                myKOR.removeSubtree(nodeAddress, CLIENT_REGISTER_USER_ID);

            } catch (NodeLockedException e) {
                LOGGER.warn("Client {} can not be removed as its subtree ({}) is locked.", id, nodeAddress);
            } catch (ChildLockedException e) {
                LOGGER.warn("Client {} can not be removed a child in its subtree ({}) is locked.", id, nodeAddress);
            } catch (NoPermissionException e) {
                LOGGER.error("Client {} can not be removed as {} has no permission on its subtree ({}).", id, CLIENT_REGISTER_USER_ID,
                        nodeAddress);
            } catch (NodeNotExistingException e) {
                LOGGER.warn("Client {} can not be removed as it is not existing at {}.", id, nodeAddress);
            } catch (ParentLockedException e) {
                LOGGER.warn("Client {} can not be removed a parent in its subtree ({}) is locked.", id, nodeAddress);
            }
        }
    }


    /**
     * Retrieves the value of a data point for a given (client) ID and the
     * relative address of the data point.
     *
     * @param  id
     *                   ID of the client
     * @param  subAddress
     *                   relative address within the clients data subtree
     * @return            Value of the local entry if existing, may be null if
     *                    not existing
     */
    String getValue(String id, String subAddress) {

        String clientID = removeLocalPrefix(id);

        // subAddress is appended directly, so it has to start with "/", e.g. "/korVersionId".
        String nodeAddress = getClientFullAddress(clientID) + subAddress;

        // try to retrieve the value and return it, if successful
        try {
            // The check and the read share the clientIDs lock with removeClient, so an entry
            // cannot be removed between them. Unknown clients and KOR errors both yield null.
            synchronized (clientIDs) {
                if (clientIDs.contains(clientID)) {
                    return myKOR.getValue(nodeAddress, CLIENT_REGISTER_USER_ID);
                } else {
                    LOGGER.warn("Cannot get {} of client {} as it does not exist.", nodeAddress, clientID);
                }
            }
        } catch (NodeLockedException e) {
            LOGGER.warn("Node locked at {}.", nodeAddress);
        } catch (NoPermissionException e) {
            LOGGER.warn("No permission for {} at {}.", CLIENT_REGISTER_USER_ID, nodeAddress);
        } catch (NodeNotExistingException e) {
            LOGGER.warn("Node does not exist at {}.", nodeAddress);
        }
        return null;
    }


    /**
     * Set a value of an entry of a client. The entry is specified with a
     * complete client ID and a sub address relative to the client's data.
     *
     * @param id
     *            ID of the client
     * @param subAddress
     *            relative address within the clients data subtree
     * @param value
     *            the new value
     */
    void setValue(String id, String subAddress, String value) {

        String clientID = removeLocalPrefix(id);

        // if the client wasn't maintained so far, create a new one
        synchronized (clientIDs) {
            // A write to an unknown client creates it, so any setter registers a client
            // implicitly.
            if (!clientIDs.contains(clientID)) {
                addNewClient(clientID);
                LOGGER.debug("Created new entry for client {}.", clientID);
            }
        }

        String nodeAddress = getClientFullAddress(clientID) + subAddress;

        boolean success = false;

        // try to set the value, once more after a missing entry was created anew
        for (int attempt = 0; !success && attempt < 2; attempt++) {

            try {
                LOGGER.trace("Set value {} at {}.", value, nodeAddress);

                myKOR.setValue(nodeAddress, CLIENT_REGISTER_USER_ID, value);

                // A successful write resets the client's counter to 0. Tracking is off during the
                // counter's own update, so that write does not trigger this.
                if (this.trackTTL) {
                    resetTimeSinceLastUpdate(clientID);
                }
                success = true;

            } catch (NumberFormatException e) {
                LOGGER.error("Could not parse value at {}.", nodeAddress);
            } catch (NodeLockedException e) {
                LOGGER.error("Node locked at {}.", nodeAddress);
            } catch (NoPermissionException e) {
                LOGGER.error("No permission for {} at {}.", CLIENT_REGISTER_USER_ID, nodeAddress);
            } catch (NodeNotExistingException e) {
                LOGGER.error("Node does not exist at {}.", nodeAddress);
                addNewClient(clientID);
                LOGGER.debug("Created new entry for client {}.", clientID);
            }
        }
    }


    /**
     * Returns how many time intervals ago the last information was received
     * from the client specified by the client ID.
     *
     * @param id
     *            ID of the client
     *
     * @return How many epochs ago the client was updated the last time
     */
    @Override
    public final int getTimeSinceLastUpdate(String id) {

        String clientId = removeLocalPrefix(id);

        // Returns 0 when tracking is off, and also when the stored value is missing or not a
        // number.
        if (!this.trackTTL) {
            return 0;

        } else {
            try {

                // getValue returns null for a missing entry. Integer.parseInt(null) throws
                // NumberFormatException, so that case also ends in the 0 below.
                return Integer.parseInt(getValue(clientId, "/timeSinceLastUpdate"));

            } catch (NumberFormatException e) {
                LOGGER.warn("Could not parse value at {}/timeSinceLastUpdate.", clientId);
            }
        }
        return 0;

    }


    /**
     * Increases how many time intervals ago the last information was received
     * from the client specified by the client ID.
     *
     * @param id
     *      ID of the client
     */
    private void incTimeSinceLastUpdate(String id) {

        String clientId = removeLocalPrefix(id);

        if (this.trackTTL && this.clientIDs.contains(clientId)) {
            try {
                // disable TTL tracking so that the adjustment of the
                // timeSinceLastUpdate-value itself won't affect the value
                this.trackTTL = false;
                // Read, add one, write back: a stored "3" becomes "4".
                setValue(clientId, "/timeSinceLastUpdate", Integer.toString(Integer.parseInt(getValue(clientId, "/timeSinceLastUpdate")) + 1));
            } catch (NumberFormatException e) {
                LOGGER.error("Could not parse value at {}/timeSinceLastUpdate.", clientId);
            } finally {
                // enable the TTL tracking again
                this.trackTTL = true;
            }
        }
    }


    /**
     * Resets the time since last update.
     *
     * @param id
     *            ID of the client
     *
     * @see {@link #getTimeSinceLastUpdate(String)}
     */
    private void resetTimeSinceLastUpdate(String id) {

        String clientId = removeLocalPrefix(id);

        // first check if tracking is enabled and the client exists
        if (this.trackTTL && this.clientIDs.contains(clientId)) {
            try {
                // disable TTL tracking so that the adjustment of the
                // timeSinceLastUpdate-value itself won't affect the value
                this.trackTTL = false;
                setValue(clientId, "/timeSinceLastUpdate", "0");
                // enable the TTL tracking again
                this.trackTTL = true;
            } catch (NumberFormatException e) {
                LOGGER.error("Could not parse value at {}/timeSinceLastUpdate.", clientId);
            }
        }
    }


    /**
     * Adds 1 to the timeSinceLastUpdate value for all clients except this
     * client. This is to simulate the time passing by and should be called
     * after each dispatch interval.
     */
    @Override
    public final void incrementAllTTL() {
        if (this.trackTTL) {
            synchronized (this.clientIDs) {
                for (String nextClient : this.clientIDs) {
                    // getMyId returns null in this class, so this comparison never matches and
                    // every client is incremented.
                    if (!nextClient.equals(getMyId())) {
                        incTimeSinceLastUpdate(nextClient);
                    }
                }
            }
        }
    }


    /**
     * Lists clients whose counter is strictly greater than ttlLimit. With limit 3, a client at 4
     * is listed and one at 3 is not.
     */
    @Override
    public final List<String> getClientsWithTTLabove(int ttlLimit) {
        LinkedList<String> clientsWithTTLabove = new LinkedList<String>();
        if (this.trackTTL) {
            synchronized (this.clientIDs) {
                for (String nextClient : this.clientIDs) {
                    if (getTimeSinceLastUpdate(nextClient) > ttlLimit) {
                        clientsWithTTLabove.add(nextClient);
                    }
                }
            }
        }
        return clientsWithTTLabove;
    }


    /**
     * Returns the KOR version ID known from the client with a specific ID.
     *
     * @param id
     *            ID of the client
     *
     * @return The KOR version ID of the client.
     */
    @Override
    public final Long getKorVersionId(String id) {

        String clientID = removeLocalPrefix(id);

        String versionID = getValue(clientID, "/korVersionId");
        // A missing or empty value reads as version 0. A non-numeric value lets
        // NumberFormatException from Long.parseLong reach the caller.
        if (versionID != null && !versionID.isEmpty()) {
            return Long.parseLong(versionID);
        } else {
            return 0L;
        }
    }
    
        
    
    /**
     * Returns null when the client is unknown or the node cannot be read.
     */
    public final String getHashPrefix(String id){
    	
    	String clientId = removeLocalPrefix(id);
    	
    	return getValue(clientId, "/hashPrefix");
    	
    }
    
    
    
    /**
     * Like every setter, this registers the client if it is not known yet.
     */
    public final void setHashPrefix(String id, String prefix){
    	
    	String clientId = removeLocalPrefix(id);
    	setValue(clientId, "/hashPrefix", prefix);
    	
    }


    /**
     * Sets the version ID of the KOR known from the client with a specific ID.
     *
     * @param id
     *            ID of the client
     * @param korId
     *            The KOR version ID of the client
     */
    @Override
    public final void setKorVersionId(String id, Long korId) {

        String clientID = removeLocalPrefix(id);

        setValue(clientID, "/korVersionId", korId.toString());

    }


    /**
     * Sets the IPv4 address of the client with a specific ID.
     *
     * @param id
     *            ID of the client
     * @param ipv4Address
     *            IPv4 address of the client
     */
    @Override
    public final void setTransportIPv4Address(String id, Inet4Address ipv4Address) {

        String clientID = removeLocalPrefix(id);

        setValue(clientID, "/transport/IP/IPv4Address", ipv4Address.getHostAddress());

    }


    /**
     * Gets the IPv4 address of the client.
     *
     * @param id
     *            ID of the client
     *
     * @return IPv4 address of the client, if available
     */
    @Override
    public final Inet4Address getTransportIPv4Address(String id) {

        String clientID = removeLocalPrefix(id);

        try {

            String host = getValue(clientID, "/transport/IP/IPv4Address");

            // an unset address would otherwise resolve to the loopback address
            if (host == null || host.isEmpty()) {
                return null;
            }
            // The stored value is the literal written by getHostAddress, so getByName parses it
            // without a name lookup. The cast holds only for IPv4 literals.
            return (Inet4Address) Inet4Address.getByName(host);
        } catch (UnknownHostException e) {
            LOGGER.error("Cannot parse IP address {} at {}/transport/IP/IPv4Address.", getValue(clientID, "/transport/IP/IPv4Address"),
                    clientID);
        }

        return null;
    }


    /**
     * Sets the IPv4 broadcast address of the client on his local network with a
     * specific ID.
     *
     * @param id
     *            ID of the client
     * @param address
     *            IPv4 broadcast address of the client
     */
    @Override
    public final void setTransportIPv4BroadcastAddress(String id, Inet4Address address) {

        String clientID = removeLocalPrefix(id);

        setValue(clientID, "/transport/IP/IPv4Broadcast", address.getHostAddress());

    }


    /**
     * Gets the IPv4 broadcast address of the client on his local network with a
     * specific ID.
     *
     * @param id
     *            ID of the client
     *
     * @return IPv4 broadcast address of the client
     */
    @Override
    public final Inet4Address getTransportIPv4BroadcastAddress(String id) {

        String clientID = removeLocalPrefix(id);

        try {

            String host = getValue(clientID, "/transport/IP/IPv4Broadcast");

            if (host == null || host.isEmpty()) {
                return null;
            } else {
                return (Inet4Address) Inet4Address.getByName(host);
            }

        } catch (UnknownHostException e) {
            LOGGER.error("Cannot pase IP address {} at {}/transport/IP/IPv4Address.", getValue(clientID, "/transport/IP/IPv4Broadcast"),
                    clientID);
        }

        return null;
    }


    /**
     * Sets the IPv6 address of the client.
     *
     * @param id
     *            ID of the client
     * @param ipv6Address
     *            IPv6 address of the client
     */
    @Override
    public final void setTransportIPv6Address(String id, Inet6Address ipv6Address) {

        String clientID = removeLocalPrefix(id);

        // Stored with MessageHandler's serializer rather than getHostAddress. The getter reads it
        // back with the matching deserializeInetAddress, so both sides must change together.
        setValue(clientID, "/transport/IP/IPv6Address", MessageHandler.serializeInetAddress(ipv6Address));

    }


    /**
     * Gets the IPv6 address of the client.
     *
     * @param id
     *            ID of the client
     *
     * @return IPv6 address of the client
     */
    @Override
    public final Inet6Address getTransportIPv6Address(String id) {

        String clientID = removeLocalPrefix(id);

        return (Inet6Address) MessageHandler.deserializeInetAddress(getValue(clientID, "/transport/IP/IPv6Address"));
    }


    /**
     * Sets the IPv6 multicast address of the client at his local network with a
     * specific ID.
     *
     * @param id
     *            ID of the client
     * @param address
     *            IPv6 multicast address of the client
     */
    @Override
    public final void setTransportIPv6MulticastAddress(String id, Inet6Address address) {

        String clientID = removeLocalPrefix(id);

        // Same serializer pairing as the IPv6 address; getTransportIPv6MulticastAddress depends on
        // it.
        setValue(clientID, "/transport/IP/IPv6Multicast", MessageHandler.serializeInetAddress(address));
    }


    /**
     * Gets the IPv6 multicast address of the client with a certain ID from his
     * presence at his local network.
     *
     * @param id
     *            ID of the client
     * @return IPv6 multicast address of the client
     */
    @Override
    public final Inet6Address getTransportIPv6MulticastAddress(String id) {

        String clientID = removeLocalPrefix(id);

        return (Inet6Address) MessageHandler.deserializeInetAddress(getValue(clientID, "/transport/IP/IPv6Multicast"));
    }


    /**
     * Sets the UDP port the client is assuming for its major
     * MessageTransport-instance.
     *
     * @param id
     *            ID of the client
     * @param port
     *            UDP port of the client
     */
    @Override
    public final void setTransportUDPPort(String id, int port) {

        String clientID = removeLocalPrefix(id);

        LOGGER.trace("Setting udp port for client {} to {}", clientID, port);

        setValue(clientID, "/transport/IP/UDPPort", Integer.toString(port));
    }


    /**
     * Gets the UDP port the client is assuming for its major
     * MessageTransport-instance.
     *
     * @param id
     *            ID of the client
     *
     * @return UDP port of the client, if available; <code>null</code>
     *         otherwise
     */
    @Override
    public final Integer getTransportUDPPort(String id) {

        String clientID = removeLocalPrefix(id);

        String value = "";
        Integer result;
        try {

            value = getValue(clientID, "/transport/IP/UDPPort");
            // A missing port arrives here as null and makes parseInt throw NumberFormatException.
            // Both missing and malformed values return null, not 0, so callers must check before
            // unboxing.
            result = Integer.parseInt(value);

        } catch (NumberFormatException e) {
            LOGGER.debug("Invalid udp port for client {}: {}", clientID, value);
            result = null;
        } catch (NullPointerException e) {
            LOGGER.debug("Invalid udp port for client {}: {}", clientID, value);
            result = null;
        }

        return result;
    }




    /**
     * Sets the TCP port the client is assuming for its major
     * MessageTransport-instance.
     *
     * @param id ID of the client
     *
     * @param port TCP port of the client
     */
    @Override
    public final void setTransportTCPPort(String id, int port) {

        String clientID = removeLocalPrefix(id);

        LOGGER.trace("Setting tcp port for client {} to {}", clientID, port);

        setValue(clientID, "/transport/IP/TCPPort", Integer.toString(port));
    }


    /**
     * Gets the TCP port the client is assuming for its major
     * MessageTransport-instance.
     *
     * @param  id
     *              ID of the client
     *
     * @return      TCP port of the client, if available; <code>null</code>
     *              otherwise
     */
    @Override
    public final Integer getTransportTCPPort(String id) {


        String clientID = removeLocalPrefix(id);

        String value = "";
        Integer result;
        try {
            value = getValue(clientID, "/transport/IP/TCPPort");
            // Same contract as the UDP port: null for a missing or non-numeric entry, never a
            // default number.
            result = Integer.parseInt(value);
        } catch (NumberFormatException e) {
            LOGGER.debug("Invalid tcp port for client {}: {}", clientID, value);
            result = null;
        } catch (NullPointerException e) {
            LOGGER.debug("Invalid tcp port for client {}: {}", clientID, value);
            result = null;
        }

        return result;
    }


    /**
     * Sets the ID of the OSGI bundle which carries the MessageTransportService
     * of specified client.
     *
     * @param id
     *            ID of the client
     * @param osgiId
     *            OSGI bundle ID of the client
     */
    @Override
    public final void setOsgiId(String id, String osgiId) {

        String clientID = removeLocalPrefix(id);

        setValue(clientID, "/transport/OSGI/id", osgiId);
    }


    /**
     * Gets the ID of the OSGI bundle which carries the MessageTransportService
     * of specified client.
     *
     * @param id
     *            ID of the client
     *
     * @return OSGI bundle ID of the client, if set
     */
    @Override
    public final String getOsgiId(String id) {

        String clientID = removeLocalPrefix(id);

        return getValue(clientID, "/transport/OSGI/id");
    }


    /**
     * Sets the communication protocols supported by the specified client. A
     * message is sent using this protocol.
     *
     * @param id
     *            ID of the client
     * @param supportedProtocols
     *            list of the supported protocols
     */
    @Override
    public final void setTransportProtocolsSupported(String id, List<String> supportedProtocols) {

        String clientID = removeLocalPrefix(id);

        // store all supported protocols as a comma-separated list
        setValue(clientID, "/supportedProtocols", StringUtils.join(supportedProtocols, ","));
    }


    /**
     * Gets the communication protocols supported by the specified client. A
     * message is sent using this protocol.
     *
     * @param id
     *            ID of the client
     *
     * @return list of supported protocols of the client, if any
     */
    @Override
    public final List<String> getTransportProtocolsSupported(String id) {

        String clientID = removeLocalPrefix(id);

        LinkedList<String> supportedProtocols = new LinkedList<String>();

        // parse all supported protocols from a comma-separated list
        String protos = getValue(clientID, "/supportedProtocols");
        // StringUtils.split treats adjacent separators as one and drops empty tokens, so
        // "wow,,foo" gives [wow, foo].
        for (String nextProtocol : StringUtils.split(StringUtils.defaultString(protos), ",")) {
            supportedProtocols.add(nextProtocol);
        }

        return supportedProtocols;
    }


    /**
     * Enables activity tracking
     */
    @Override
    public final void enableTTLtracking() {

        this.trackTTL = true;
    }


    /**
     * Creates a pretty print of the client register.
     *
     * @return a pretty print of the registers content
     */
    @Override
    public final String toString() {

        try {
            // Failures are returned as the exception message instead of being thrown, so printing
            // the register never raises an exception.
            return myKOR.getPrettyPrint(myParentNode + "/*", CLIENT_REGISTER_USER_ID);

        } catch (Exception e) {
            return e.getMessage();
        }
    }



    @Override
    public String getMyId() {
        // Always null in this class. incrementAllTTL compares every client against this value.
        return null;
    }


    @Override
    public final TransportAddress getTransportAddress(String id) {

        String clientID = removeLocalPrefix(id);

        // the broadcast address can not be sent over the transport
        if (clientID.equals("BROADCAST")) {
            return null;

        } else if (this.containsClient(clientID)) {

            // An OSGI bundle ID takes precedence over IP addresses. After that IPv4 is tried
            // before IPv6, and the same TCP port is used with either family.
            String osgiId = getOsgiId(clientID);
            if (osgiId != null && !osgiId.isEmpty()) {
                return new TransportAddress(osgiId);

            } else {

                InetAddress ip = getTransportIPv4Address(clientID);
                Integer port = getTransportTCPPort(clientID);
                if (ip != null) {
                    return new TransportAddress(ip, port);
                } else {

                    ip = getTransportIPv6Address(clientID);
                    if (ip != null) {
                        return new TransportAddress(ip, port);
                    }
                }
            }
        }
        return null;
    }


    /**
     * Reduces an ID through MessageHandler.getTargetServiceId and keeps the ID unchanged when that
     * yields null. Every accessor normalises through here, so list keys and KOR paths always use
     * the reduced form.
     */
    String removeLocalPrefix(String id) {

        String clientID = MessageHandler.getTargetServiceId(id);
        if (clientID == null) {
            clientID = id;
        }
        return clientID;
    }

}
