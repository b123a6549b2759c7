package org.ellenix.kor.nodetree;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.UUID;

import org.apache.commons.lang3.StringEscapeUtils;
import org.ellenix.exceptions.NodeAlreadyExistingException;
import org.ellenix.exceptions.NodeNotExistingException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stores the nodes of a tree with their values, version numbers, time stamps and their type,
 * reader, writer and subscriber lists in a private in-memory H2 database. The tree root "/" always
 * exists and can be read and written by the system id. Addresses given to it are well-formed.
 */
public class NodeDatabase {
	private final static Logger LOGGER = LoggerFactory.getLogger(NodeDatabase.class);

	/**
	 * Stores (address, kind, entry) unless it is stored already.
	 */
	private static final String ADD_ENTRY = "MERGE INTO prop (address, kind, entry) KEY (address, kind, entry) VALUES (?, ?, ?)";

	private final Connection connection;


	/**
	 * Creates the database of one tree, holding only the tree root "/".
	 * 
	 * @param rootNodeName
	 *            name of the tree's local root, only logged
	 */
	public NodeDatabase(final String rootNodeName) {
		try {
			// DB_CLOSE_DELAY keeps the database alive between statements until shutdown.
			connection = DriverManager.getConnection("jdbc:h2:mem:" + UUID.randomUUID() + ";DB_CLOSE_DELAY=-1");
			execute("CREATE TABLE node (seq BIGINT AUTO_INCREMENT PRIMARY KEY, address VARCHAR NOT NULL UNIQUE,"
					+ " parent VARCHAR, val CLOB, ver INT DEFAULT 0 NOT NULL, ts TIMESTAMP)");
			execute("CREATE TABLE prop (seq BIGINT AUTO_INCREMENT PRIMARY KEY, address VARCHAR NOT NULL,"
					+ " kind VARCHAR NOT NULL, entry VARCHAR NOT NULL, UNIQUE (address, kind, entry))");
			execute("INSERT INTO node (address) VALUES ('/')");
			add("/", NodeTree.PROPERTY_LIST_ID.READER, NodeTree.SYSTEM_USER_ID);
			add("/", NodeTree.PROPERTY_LIST_ID.WRITER, NodeTree.SYSTEM_USER_ID);
		} catch (final SQLException e) {
			throw new RuntimeException(e);
		}
		LOGGER.trace("Created node database for {}", rootNodeName);
	}


	/**
	 * Creates the local root of the tree.
	 * 
	 * @param address
	 *            address of the local root
	 * @param types
	 *            its types
	 * @param id
	 *            id that may read and write it
	 */
	public void createRoot(final String address, final List<String> types, final String id)
			throws NodeAlreadyExistingException {
		addNode(address, types, id);
	}


	public int getNumberOfNodes() {
		return query(Integer.class, "SELECT COUNT(*) FROM node").get(0);
	}


	public boolean nodeExists(final String address) {
		return !query(String.class, "SELECT address FROM node WHERE address = ?", address).isEmpty();
	}


	/**
	 * @return the parent's address, null for "/"
	 */
	public String getParentNodeAddress(final String address) {
		if ("/".equals(address)) {
			return null;
		}
		final int lastSlash = address.lastIndexOf('/');
		return (lastSlash <= 0) ? "/" : address.substring(0, lastSlash);
	}


	/**
	 * Adds a node. It takes its parent's readers and writers, and the creator may read and write
	 * it.
	 * 
	 * @param address
	 *            address of the new node
	 * @param types
	 *            its types, made well-formed here
	 * @param creatorId
	 *            id of the creator
	 * @throws NodeAlreadyExistingException
	 *             if the node exists
	 */
	public void addNode(final String address, final List<String> types, final String creatorId)
			throws NodeAlreadyExistingException {
		if (nodeExists(address)) {
			throw new NodeAlreadyExistingException("Node " + address + " exists already.");
		}
		update("INSERT INTO node (address, parent, ts) VALUES (?, ?, ?)", address, getParentNodeAddress(address),
				new Timestamp(System.currentTimeMillis()));
		for (final String type:types) {
			update(ADD_ENTRY, address, NodeTree.PROPERTY_LIST_ID.TYPE.name(), NodeTree.makeWellFormedAddress(type));
		}
		update("INSERT INTO prop (address, kind, entry) SELECT ?, kind, entry FROM prop WHERE address = ?"
				+ " AND kind IN ('READER', 'WRITER') ORDER BY seq", address, getParentNodeAddress(address));
		update(ADD_ENTRY, address, NodeTree.PROPERTY_LIST_ID.READER.name(), creatorId);
		update(ADD_ENTRY, address, NodeTree.PROPERTY_LIST_ID.WRITER.name(), creatorId);
	}


	/**
	 * @return all addresses below the given one, sorted
	 */
	public List<String> getAllChildAddresses(final String address) throws NodeNotExistingException {
		checkExists(address);
		final String prefix = "/".equals(address) ? "/" : address + "/";
		return query(String.class, "SELECT address FROM node WHERE LEFT(address, ?) = ? AND address <> ? ORDER BY address",
				prefix.length(), prefix, address);
	}


	/**
	 * @return the addresses of the direct children, in the order they were added
	 */
	public List<String> getDirectChildrenAddresses(final String address) {
		return query(String.class, "SELECT address FROM node WHERE parent = ? ORDER BY seq", address);
	}


	public void removeNode(final String address) {
		update("DELETE FROM node WHERE address = ?", address);
		update("DELETE FROM prop WHERE address = ?", address);
	}


	/**
	 * Does nothing: the database keeps no history of removed nodes.
	 */
	public void removeArchivedSubtree(final String address) {
	}


	/**
	 * Writes the opening XML tag of a node, as NodeTree.addSubtreeFromSerialized reads it.
	 * 
	 * @param address
	 *            address of the node
	 * @param what
	 *            the lists to write as attributes; FULLADDRESS writes the address
	 * @param readerId
	 *            not used
	 * @param removePrefix
	 *            cut from the front of the written address
	 * @param lockers
	 *            not used
	 * @return the opening tag
	 */
	public String xmlOpen(final String address, final EnumSet<NodeTree.PROPERTY_LIST_SERIALIZATION> what,
			final String readerId, final String removePrefix, final String lockers) throws NodeNotExistingException {
		final StringBuilder xml = new StringBuilder("<").append(elementName(address));
		if (what.contains(NodeTree.PROPERTY_LIST_SERIALIZATION.TYPE)) {
			appendAttribute(xml, "type", getTypes(address));
		}
		if (what.contains(NodeTree.PROPERTY_LIST_SERIALIZATION.READER)) {
			appendAttribute(xml, "reader", getReaders(address));
		}
		if (what.contains(NodeTree.PROPERTY_LIST_SERIALIZATION.WRITER)) {
			appendAttribute(xml, "writer", getWriters(address));
		}
		if (what.contains(NodeTree.PROPERTY_LIST_SERIALIZATION.SUBSCRIBER)) {
			appendAttribute(xml, "subscriber", getSubscribers(address));
		}
		if (what.contains(NodeTree.PROPERTY_LIST_SERIALIZATION.FULLADDRESS)) {
			appendAttribute(xml, "fullAddress", Collections.singletonList(
					address.startsWith(removePrefix) ? address.substring(removePrefix.length()) : address));
		}
		return xml.append('>').toString();
	}


	public String xmlClose(final String address) {
		return "</" + elementName(address) + ">";
	}


	public void setVersionNumber(final String address, final int version) {
		update("UPDATE node SET ver = ? WHERE address = ?", version, address);
	}


	public int getVersionNumber(final String address) {
		return query(Integer.class, "SELECT ver FROM node WHERE address = ?", address).get(0);
	}


	public void setTimeStamp(final String address, final Timestamp timeStamp) {
		update("UPDATE node SET ts = ? WHERE address = ?", timeStamp, address);
	}


	public Timestamp getTimeStamp(final String address) {
		return query(Timestamp.class, "SELECT ts FROM node WHERE address = ?", address).get(0);
	}


	public List<String> getSubscribers(final String address) throws NodeNotExistingException {
		return getList(address, NodeTree.PROPERTY_LIST_ID.SUBSCRIBER);
	}


	public List<String> getReaders(final String address) throws NodeNotExistingException {
		return getList(address, NodeTree.PROPERTY_LIST_ID.READER);
	}


	public List<String> getWriters(final String address) throws NodeNotExistingException {
		return getList(address, NodeTree.PROPERTY_LIST_ID.WRITER);
	}


	public List<String> getTypes(final String address) throws NodeNotExistingException {
		return getList(address, NodeTree.PROPERTY_LIST_ID.TYPE);
	}


	/**
	 * @return the addresses of the nodes at and below rootAddress that have exactly this type
	 */
	public List<String> getAddressesOfType(final String rootAddress, final String type) {
		final String prefix = "/".equals(rootAddress) ? "/" : rootAddress + "/";
		return query(String.class, "SELECT address FROM prop WHERE kind = 'TYPE' AND entry = ?"
				+ " AND (address = ? OR LEFT(address, ?) = ?) ORDER BY seq", type, rootAddress, prefix.length(), prefix);
	}


	public boolean contains(final String address, final NodeTree.PROPERTY_LIST_ID list, final String id) {
		return !query(String.class, "SELECT entry FROM prop WHERE address = ? AND kind = ? AND entry = ?", address,
				list.name(), id).isEmpty();
	}


	/**
	 * Appends the id to the list, unless it is there already.
	 */
	public void add(final String address, final NodeTree.PROPERTY_LIST_ID list, final String id) throws SQLException {
		execute(ADD_ENTRY, address, list.name(), id);
	}


	/**
	 * @return true if the id was in the list
	 */
	public boolean remove(final String address, final NodeTree.PROPERTY_LIST_ID list, final String id) {
		return update("DELETE FROM prop WHERE address = ? AND kind = ? AND entry = ?", address, list.name(), id) > 0;
	}


	public String getValue(final String address) {
		return query(String.class, "SELECT val FROM node WHERE address = ?", address).get(0);
	}


	/**
	 * Sets the value, counts up the version number and sets the time stamp to now.
	 */
	public void setValue(final String address, final String value) {
		update("UPDATE node SET val = ?, ver = ver + 1, ts = ? WHERE address = ?", value,
				new Timestamp(System.currentTimeMillis()), address);
	}


	/**
	 * Closes the database; its content is lost.
	 */
	public void shutdown() {
		update("SHUTDOWN");
	}


	private static String elementName(final String address) {
		// The tree root has no name; as a node group it adds no node when read back.
		return "/".equals(address) ? NodeTree.TAGNAME_NODE_GROUP : address.substring(address.lastIndexOf('/') + 1);
	}


	private static void appendAttribute(final StringBuilder xml, final String name, final List<String> values) {
		if (!values.isEmpty()) {
			xml.append(' ').append(name).append("=\"").append(StringEscapeUtils.escapeXml10(String.join(",", values)))
					.append('"');
		}
	}


	private void checkExists(final String address) throws NodeNotExistingException {
		if (!nodeExists(address)) {
			throw new NodeNotExistingException("Node " + address + " does not exist!");
		}
	}


	private List<String> getList(final String address, final NodeTree.PROPERTY_LIST_ID list)
			throws NodeNotExistingException {
		checkExists(address);
		return query(String.class, "SELECT entry FROM prop WHERE address = ? AND kind = ? ORDER BY seq", address,
				list.name());
	}


	private PreparedStatement prepare(final String sql, final Object... params) throws SQLException {
		final PreparedStatement statement = connection.prepareStatement(sql);
		for (int i = 0; i < params.length; i++) {
			statement.setObject(i + 1, params[i]);
		}
		return statement;
	}


	private int execute(final String sql, final Object... params) throws SQLException {
		try (PreparedStatement statement = prepare(sql, params)) {
			return statement.executeUpdate();
		}
	}


	private int update(final String sql, final Object... params) {
		try {
			return execute(sql, params);
		} catch (final SQLException e) {
			throw new RuntimeException(e);
		}
	}


	/**
	 * @return the first column of each row
	 */
	private <T> List<T> query(final Class<T> type, final String sql, final Object... params) {
		try (PreparedStatement statement = prepare(sql, params); ResultSet result = statement.executeQuery()) {
			final List<T> rows = new ArrayList<T>();
			while (result.next()) {
				rows.add(result.getObject(1, type));
			}
			return rows;
		} catch (final SQLException e) {
			throw new RuntimeException(e);
		}
	}
}
