package org.ellenix.kor.nodetree;

import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.EnumSet;
import java.util.List;

import org.ellenix.exceptions.NodeAlreadyExistingException;
import org.ellenix.exceptions.NodeNotExistingException;

/**
 * Stores the nodes of a tree. Completed by issue #3.
 */
public class NodeDatabase {

	public NodeDatabase(final String rootNodeName) {
	}

	public void createRoot(final String address, final List<String> types, final String id) {
		throw new UnsupportedOperationException("issue #3");
	}

	public int getNumberOfNodes() {
		throw new UnsupportedOperationException("issue #3");
	}

	public boolean nodeExists(final String address) {
		throw new UnsupportedOperationException("issue #3");
	}

	public String getParentNodeAddress(final String address) {
		throw new UnsupportedOperationException("issue #3");
	}

	public void addNode(final String address, final List<String> types, final String creatorId)
			throws NodeAlreadyExistingException {
		throw new UnsupportedOperationException("issue #3");
	}

	public List<String> getAllChildAddresses(final String address) throws NodeNotExistingException {
		throw new UnsupportedOperationException("issue #3");
	}

	public List<String> getDirectChildrenAddresses(final String address) throws NodeNotExistingException {
		throw new UnsupportedOperationException("issue #3");
	}

	public void removeNode(final String address) throws NodeNotExistingException {
		throw new UnsupportedOperationException("issue #3");
	}

	public void removeArchivedSubtree(final String address) {
		throw new UnsupportedOperationException("issue #3");
	}

	public String xmlOpen(final String address, final EnumSet<NodeTree.PROPERTY_LIST_SERIALIZATION> what,
			final String readerId, final String removePrefix, final String lockers) throws NodeNotExistingException {
		throw new UnsupportedOperationException("issue #3");
	}

	public String xmlClose(final String address) {
		throw new UnsupportedOperationException("issue #3");
	}

	public void setVersionNumber(final String address, final int version) {
		throw new UnsupportedOperationException("issue #3");
	}

	public int getVersionNumber(final String address) {
		throw new UnsupportedOperationException("issue #3");
	}

	public void setTimeStamp(final String address, final Timestamp timeStamp) {
		throw new UnsupportedOperationException("issue #3");
	}

	public Timestamp getTimeStamp(final String address) {
		throw new UnsupportedOperationException("issue #3");
	}

	public List<String> getSubscribers(final String address) throws NodeNotExistingException {
		throw new UnsupportedOperationException("issue #3");
	}

	public List<String> getReaders(final String address) throws NodeNotExistingException {
		throw new UnsupportedOperationException("issue #3");
	}

	public List<String> getWriters(final String address) throws NodeNotExistingException {
		throw new UnsupportedOperationException("issue #3");
	}

	public List<String> getTypes(final String address) throws NodeNotExistingException {
		throw new UnsupportedOperationException("issue #3");
	}

	public List<String> getAddressesOfType(final String rootAddress, final String type) {
		throw new UnsupportedOperationException("issue #3");
	}

	public boolean contains(final String address, final NodeTree.PROPERTY_LIST_ID list, final String id)
			throws NodeNotExistingException {
		throw new UnsupportedOperationException("issue #3");
	}

	public void add(final String address, final NodeTree.PROPERTY_LIST_ID list, final String id)
			throws SQLException, NodeNotExistingException {
		throw new UnsupportedOperationException("issue #3");
	}

	public boolean remove(final String address, final NodeTree.PROPERTY_LIST_ID list, final String id)
			throws NodeNotExistingException {
		throw new UnsupportedOperationException("issue #3");
	}

	public String getValue(final String address) throws NodeNotExistingException {
		throw new UnsupportedOperationException("issue #3");
	}

	public void setValue(final String address, final String value) throws NodeNotExistingException {
		throw new UnsupportedOperationException("issue #3");
	}

	public void shutdown() {
		throw new UnsupportedOperationException("issue #3");
	}
}
