/*
 * Declares the operations on a tree of addressed nodes: adding and removing nodes and subtrees,
 * locking subtrees, reading and writing values, serializing, and keeping per-node lists of types,
 * readers, writers and subscribers. Most methods take the node's address and the id of the caller
 * acting on it. They report failure through the checked exceptions they declare, such as a missing
 * node, a lacking permission or a lock. Further methods hand out pending data update notifications
 * by subscriber id and keep a counted log of addresses whose structure changed.
 */
package org.ellenix.kor.nodetree;

import java.util.EnumSet;
import java.util.List;

import org.ellenix.exceptions.ChildLockedException;
import org.ellenix.exceptions.NoPermissionException;
import org.ellenix.exceptions.NodeAlreadyExistingException;
import org.ellenix.exceptions.NodeLockedException;
import org.ellenix.exceptions.NodeNotExistingException;
import org.ellenix.exceptions.ParentLockedException;
import org.ellenix.exceptions.ParentNotExistingException;
import org.ellenix.exceptions.RequiredDataMissingException;
import org.ellenix.kor.nodetree.NodeTree.PROPERTY_LIST_SERIALIZATION;

/**
 * The tree of nodes behind a knowledge object register.
 */
public interface INodeTree {

	/**
	 * How much of a subtree serializeSubtree writes.
	 */
	enum SERIALIZATION_DEGREE {
		/** the node alone, without its value */
		NODE_WITHOUT_VALUE,
		/** the node with its value and its direct children without theirs */
		WITH_CHILDREN,
		/** the whole subtree with values */
		RECURSIVE,
		/** the whole subtree without values */
		RECURSIVE_WITHOUT_VALUES
	}

	int numberOfNodes();

	/**
	 * Besides a missing node or a lacking permission, a lock can be refused with
	 * ChildLockedException or ParentLockedException, so callers must handle locks held above or
	 * below the address.
	 */
	void lockSubtree(String address, String lockerId) throws NoPermissionException, NodeNotExistingException, ChildLockedException, ParentLockedException;

	/**
	 * Takes the same arguments as lockSubtree plus a timeout, and additionally declares
	 * NodeLockedException.
	 */
	void lockSubtreeBlocking(String address, String lockerId, long timeout) throws NodeLockedException, NoPermissionException, NodeNotExistingException, ChildLockedException, ParentLockedException;

	/**
	 * Declares ParentLockedException but, unlike lockSubtree, not ChildLockedException.
	 */
	void unlockSubtree(String address, String lockerId) throws ParentLockedException, NoPermissionException, NodeNotExistingException;

	/**
	 * Unlike lockSubtree and unlockSubtree, it takes no locker id.
	 */
	void lockTimeOutSubtree(String address) throws ParentLockedException, NoPermissionException, NodeNotExistingException;

	int getSubtreeHash(String address) throws NodeNotExistingException;

	/**
	 * Declares ParentNotExistingException, so a node's parent must be added before the node
	 * itself; the next overload takes several types at once.
	 */
	void addNode(String address, String type, String creatorId) throws NodeLockedException, NoPermissionException, NodeAlreadyExistingException, ParentNotExistingException;

	void addNode(String address, List<String> types, String creatorId) throws NodeLockedException, NoPermissionException, NodeAlreadyExistingException, ParentNotExistingException;

	/**
	 * Declares all three lock exceptions, so a lock on the node, on a node below it or on a node
	 * above it can each stop the removal.
	 */
	void removeSubtree(String address, String removerId) throws NodeLockedException, ChildLockedException, ParentLockedException, NoPermissionException, NodeNotExistingException;

	/**
	 * informationToInclude picks which per-node lists are written. serializationDegree picks how
	 * deep the output goes and whether values are included.
	 */
	String serializeSubtree(String startAddress, String readerId, SERIALIZATION_DEGREE serializationDegree, EnumSet<PROPERTY_LIST_SERIALIZATION> informationToInclude, String removeThisPrefixFromFulladdresses, int indentionDepth) throws NodeNotExistingException, NoPermissionException, NodeLockedException;

	/**
	 * Declares the exceptions of adding nodes together with those of locking, since it can fail at
	 * either step.
	 */
	void addSubtreeFromSerialized(String parentAddress, String creatorId, String serializedSubtree, boolean initializeModelsFromRepository) throws ParentNotExistingException, NodeLockedException, NoPermissionException, RequiredDataMissingException, NodeNotExistingException, ChildLockedException, ParentLockedException;

	String getNextDataUpdateNotificationReceiver();

	/**
	 * Takes a subscriber id, such as one returned by getNextDataUpdateNotificationReceiver.
	 */
	List<String> pollNotificationsForSubscriberId(String subscriberId);

	/**
	 * Of the structure update log methods, only this one declares NodeNotExistingException, so the
	 * log root must name an existing node.
	 */
	void setStructureUpdateLogRoot(String structureUpdateRoot) throws NodeNotExistingException;

	String getStructureUpdateLogRoot();

	long getStructureUpdateCount();

	/**
	 * The count argument is a long of the same kind that getStructureUpdateCount returns.
	 */
	List<String> getStructureUpdateAddressesSinceCount(long count);

	List<String> getCurrentStructureUpdateAddresses();

	/**
	 * Declares no exception, so it does not check that the address exists.
	 */
	void logStructureUpdate(String addressThatChanged);

	/**
	 * Declares no exceptions, unlike getTypes, which fails on a missing node, a lacking permission
	 * or a lock.
	 */
	List<String> getAccessibleAddressesOfType(String treeRootAddress, String myId, String type);

	List<String> getTypes(String address, String myId) throws NodeNotExistingException, NoPermissionException, NodeLockedException;

	void addType(String address, String myId, String type) throws NodeNotExistingException, NoPermissionException, NodeLockedException;

	void addType(String address, String myId, List<String> types) throws NodeNotExistingException, NoPermissionException, NodeLockedException;

	/**
	 * Takes only the reader id and declares no NoPermissionException. isWritableBy, by contrast,
	 * takes both the caller's id and the writer id to check.
	 */
	boolean isReadableBy(String address, String readerId) throws NodeNotExistingException, NodeLockedException;

	List<String> getReaders(String address, String myId) throws NodeNotExistingException, NoPermissionException, NodeLockedException;

	void addReader(String address, String myId, String readerId) throws NodeNotExistingException, NoPermissionException, NodeLockedException;

	void addReader(String address, String myId, List<String> readerIds) throws NodeNotExistingException, NoPermissionException, NodeLockedException;

	void removeReader(String address, String myId, String readerId) throws NodeNotExistingException, NoPermissionException, NodeLockedException;

	void removeReader(String address, String myId, List<String> readerIds) throws NodeNotExistingException, NoPermissionException, NodeLockedException;

	boolean isWritableBy(String address, String myId, String writerId) throws NodeNotExistingException, NoPermissionException, NodeLockedException;

	List<String> getWriters(String address, String myId) throws NodeNotExistingException, NoPermissionException, NodeLockedException;

	void addWriter(String address, String myId, String writerId) throws NodeNotExistingException, NoPermissionException, NodeLockedException;

	void addWriter(String address, String myId, List<String> writerIds) throws NodeNotExistingException, NoPermissionException, NodeLockedException;

	void removeWriter(String address, String myId, String writerId) throws NodeNotExistingException, NoPermissionException, NodeLockedException;

	void removeWriter(String address, String myID, List<String> writerIDs) throws NodeNotExistingException, NoPermissionException, NodeLockedException;

	boolean isSubscribedBy(String address, String myId, String subscriberId) throws NodeNotExistingException, NoPermissionException, NodeLockedException;

	List<String> getSubscribers(String address, String myId) throws NodeNotExistingException, NoPermissionException, NodeLockedException;

	void addSubscriber(String address, String myId, String subscriberId) throws NodeNotExistingException, NoPermissionException, NodeLockedException;

	void addSubscriber(String address, String myId, List<String> subscriberIds) throws NodeNotExistingException, NoPermissionException, NodeLockedException;

	void removeSubscriber(String address, String myId, String subscriberId) throws NodeNotExistingException, NoPermissionException, NodeLockedException;

	void removeSubscriber(String address, String myId, List<String> subscriberIds) throws NodeNotExistingException, NoPermissionException, NodeLockedException;

	/**
	 * Fails on a lock, a lacking permission or a missing node, in the same way as setValue.
	 */
	String getValue(String address, String readerId) throws NodeLockedException, NoPermissionException, NodeNotExistingException;

	void setValue(String address, String writerId, String value) throws NodeLockedException, NoPermissionException, NodeNotExistingException;

	/**
	 * Declares no NodeLockedException, so the lock state can be asked while the node is locked.
	 */
	boolean isLocked(String address, String myId) throws NoPermissionException, NodeNotExistingException;

	/**
	 * The subtree-wide list methods declare only NodeNotExistingException and NodeLockedException,
	 * not the NoPermissionException of their single-node counterparts.
	 */
	void addReaderToSubtree(String rootAddress, String myID, String readerID) throws NodeNotExistingException, NodeLockedException;

	void addReaderToSubtree(String rootAddress, String myID, List<String> readerIDs) throws NodeNotExistingException, NodeLockedException;

	void addWriterToSubtree(String rootAddress, String myID, String writerID) throws NodeNotExistingException, NodeLockedException;

	void addWriterToSubtree(String rootAddress, String myID, List<String> writerIDs) throws NodeNotExistingException, NodeLockedException;

	void removeReaderFromSubtree(String rootAddress, String myID, String readerID) throws NodeNotExistingException, NodeLockedException;

	void removeReaderFromSubtree(String rootAddress, String myID, List<String> readerIDs) throws NodeNotExistingException, NodeLockedException;

	void removeWriterFromSubtree(String rootAddress, String myID, String writerID) throws NodeNotExistingException, NodeLockedException;

	void removeWriterFromSubtree(String rootAddress, String myID, List<String> writerIDs) throws NodeNotExistingException, NodeLockedException;

	void removeSubscriberFromSubtree(String rootAddress, String myID, String subscriberID) throws NodeNotExistingException, NodeLockedException;

	void removeSubscriberFromSubtree(String rootAddress, String myID, List<String> subscriberIDs) throws NodeNotExistingException, NodeLockedException;

	void shutdown();

	/**
	 * Returns the lock state as one String rather than as structured data.
	 */
	String getCurrentLockOverview();
}
