package org.ellenix.kor.nodetree;

import java.io.ByteArrayInputStream;
import java.io.UnsupportedEncodingException;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringEscapeUtils;
import org.ellenix.config.DssosGlobals;
import org.ellenix.core.services.LockControl;
import org.ellenix.exceptions.ChildLockedException;
import org.ellenix.exceptions.ModelNotFoundException;
import org.ellenix.exceptions.NoPermissionException;
import org.ellenix.exceptions.NodeAlreadyExistingException;
import org.ellenix.exceptions.NodeLockedException;
import org.ellenix.exceptions.NodeNotExistingException;
import org.ellenix.exceptions.ParentLockedException;
import org.ellenix.exceptions.ParentNotExistingException;
import org.ellenix.exceptions.RequiredDataMissingException;
import org.ellenix.kor.modelrepository.IModelRepository;
import org.ellenix.kor.modelrepository.ModelRepository;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class implements INodeTree.
 *
 */
public class NodeTree implements INodeTree {
	private final static Logger LOGGER = LoggerFactory.getLogger(NodeTree.class);

	public final static String TYPE_NODE_GROUP = "/system/nodeGroup";
	public final static String TYPE_TREE_ROOT = "/treeRoot";
	public static final String TAGNAME_NODE_GROUP = "serializedNodeSet";
	/**
	 * Types with this prefix never load a model from the repository.
	 */
	public final static String PREFIX_IGNORE_TYPE = "/ignore/";
	public final static String FINAL_TYPE = "/basic/final";
	/**
	 * Lock calls by this id do nothing, and this id is used for permission checks the tree makes
	 * on its own behalf.
	 */
	public final static String SYSTEM_USER_ID = "system";
	/**
	 * Key of the main queue. It cannot clash with per-lock queue keys, because those are addresses
	 * and always start with "/".
	 */
	public final static String MAIN_NOTIFICATION_QUEUE_ID = "mainQueue";

	private final LockControl lctrl;
	private final Thread lockTimeoutThread;
	public static final int DEFAULT_LOCK_TIMEOUT = 10000;

	/**
	 * Locks and unlocks on exactly this address do nothing.
	 */
	public final String LOCAL_KNOWLEDGE_ROOT;

	/**
	 * Holds the main queue plus one hold-back queue per locked address. The main entry is created
	 * in the constructor and is never removed.
	 */
	private final Map<String, IDataUpdateNotificationQueue> myDataUpdateNotificationQueues;

	/**
	 * Maps each locked well-formed address to its holder. Multi-step lock operations synchronize
	 * on this map even though it is concurrent, and new code must do the same.
	 */
	private final Map<String, String> currentLocks;
	/**
	 * Ids waiting for a lock on an address, appended in arrival order.
	 */
	private final Map<String, List<StringAndLong>> lockFifoQueue;

	private final IStructureUpdateLogger myStructureUpdateLogger;
	private String myStructureUpdateLogRoot;

	/**
	 * Counts logged structure changes since the last setStructureUpdateLogRoot.
	 */
	private final AtomicLong myStructureUpdateCount;

	private final NodeDatabase db;
	private final long lockTimeout;


	public NodeTree(final String rootNodeName) {
		this.db = new NodeDatabase(rootNodeName);
		this.LOCAL_KNOWLEDGE_ROOT = makeWellFormedAddress(rootNodeName);

		this.myStructureUpdateLogRoot = LOCAL_KNOWLEDGE_ROOT;
		this.myDataUpdateNotificationQueues = new ConcurrentHashMap<String, IDataUpdateNotificationQueue>();
		this.myDataUpdateNotificationQueues.put(MAIN_NOTIFICATION_QUEUE_ID, new DataUpdateNotificationQueue());
		this.myStructureUpdateLogger = new StructureUpdateLogger();
		this.myStructureUpdateCount = new AtomicLong();

		currentLocks = new ConcurrentHashMap<String, String>();
		lockFifoQueue = new ConcurrentHashMap<String, List<StringAndLong>>();

		final List<String> types = new ArrayList<String>();
		types.add(TYPE_TREE_ROOT);
		try {
			// The root must exist before setStructureUpdateLogRoot below, which ignores missing
			// nodes. A failure here is only logged.
			db.createRoot(LOCAL_KNOWLEDGE_ROOT, types, "*");
		} catch (final Exception e1) {
			LOGGER.error("Problems adding node for local KOR.");
			e1.printStackTrace();
		}

		try {
			setStructureUpdateLogRoot(myStructureUpdateLogRoot);
		} catch (final NodeNotExistingException e) {
			LOGGER.error("Root of the tree does not exist!");
			e.printStackTrace();
		}

		// Read once; later property changes do not affect this tree.
		lockTimeout = DssosGlobals.getIntProperty("knowledge.lock.timeout", DEFAULT_LOCK_TIMEOUT);

		// Created last and receives this tree before construction ends. lock and unlock therefore
		// check lctrl for null.
		lctrl = new LockControl(this);
		lockTimeoutThread = new Thread(lctrl);
		// A daemon thread does not keep the JVM alive on its own.
		lockTimeoutThread.setDaemon(true);
		lockTimeoutThread.start();

		LOGGER.trace("initialized");
	}


	@Override
	public final int numberOfNodes() {
		return db.getNumberOfNodes();
	}


	/**
	 * This method makes a given String into a correctly formatted address of the
	 * Knowledge-Base. The returned String starts with "/" and does not end on "/".
	 * 
	 * @param address
	 *            Any desired address.
	 * @return A String representation of a wellFormedAddress
	 */
	public final static String makeWellFormedAddress(final String address) {
		// Null, "" and "/" all give "/". "a/b/" gives "/a/b". Only one trailing "/" is removed, so
		// "a//" gives "/a/".
		if ((address == null) || address.isEmpty()) {
			LOGGER.trace("Well forming NULL");
			return "/";
		}
		String wellFormedAddress = address;
		if (wellFormedAddress.equals("/")) {
			return wellFormedAddress;
		}

		if (wellFormedAddress.endsWith("/")) {
			wellFormedAddress = wellFormedAddress.substring(0, wellFormedAddress.length() - 1);
		}

		if (!wellFormedAddress.startsWith("/")) {
			wellFormedAddress = "/" + wellFormedAddress;
		}

		return wellFormedAddress;
	}


	/**
	 * Returns the next parent of address that is locked.
	 * 
	 * @param address
	 *            Current address to look for it's parents locks
	 * @return String of parent address which is locked or null if none is locked.
	 */
	private String getNextLockedParent(final String address) {
		// Searches with the part up to and including the last "/", e.g. "/a/b/c" searches "/a/b/".
		// Adding "/" to each lock stops "/ab" from counting as a parent of "/a/b/c". The longest
		// match is the nearest locked ancestor. An address ending in "/" finds its own lock as a
		// parent.
		if ((address != null) && !address.isEmpty()) {

			final String searchAddress = address.substring(0, address.lastIndexOf('/') + 1);
			synchronized (currentLocks) {
				String result = null;
				for (final String lockedAddress:currentLocks.keySet()) {
					if (searchAddress.startsWith(lockedAddress + "/") && !searchAddress.equals(lockedAddress)) {
						if ((result == null) || (lockedAddress.length() > result.length())) {
							result = makeWellFormedAddress(lockedAddress);
						}
					}
				}
				return result;
			}
		} else {
			return null;
		}
	}


	/**
	 * Returns the next child lock of address.
	 * 
	 * @param address
	 *            Current address to look for child locks
	 * @return String of child address which is locked, null if there are none.
	 */
	private String getNextLockedChild(final String address) {
		String addressToInspect = address;

		if (!addressToInspect.endsWith("/")) {
			addressToInspect += "/";
		}

		synchronized (currentLocks) {
			String result = null;
			// The shortest locked address below the given one wins. Appending "/" keeps a sibling
			// such as "/a/bc" from matching "/a/b". Needs a non-null address without a trailing
			// "/", otherwise the prefix becomes "//" and nothing matches.
			for (final String lockedAddress:currentLocks.keySet()) {
				if (lockedAddress.startsWith(address + "/") && !address.equals(lockedAddress)) {
					if ((result == null) || (lockedAddress.length() < result.length())) {
						result = makeWellFormedAddress(lockedAddress);
					}
				}
			}
			return result;
		}
	}


	/**
	 * Returns the lock id at the specified address.
	 * 
	 * @param address
	 *            Address to look for lock id.
	 * @return id of the lock at the address, null if there is no lock at the address.
	 */
	private String getLocker(final String address) {
		if (address == null) {
			return null;
		}
		synchronized (currentLocks) {
			return currentLocks.get(address);
		}
	}


	/**
	 * Returns true if the node at the specified address could be locked by the given id. There
	 * must not be any locks on the direct parent or any of its children except the same id.
	 * 
	 * @param address
	 * @param id
	 *            String id which could potentially lock the node
	 * @return boolean if node at the address is lockable by the given id
	 */
	private boolean isLockableBy(final String address, final String id) {
		// Compares only the lock on the address itself, its shortest locked descendant and its
		// nearest locked ancestor. Each check passes when free or held by the same id, and a null
		// id or address is never lockable.
		if (id == null) {
			LOGGER.debug("{} cannot be locked by null.", address);
			return false;
		}

		if (address == null) {
			LOGGER.debug("null address cannot be locked by {}", id);
			return false;
		}

		// Are we ourselves already locked?
		String locker = getLocker(address);

		if ((locker != null) && !locker.equals(id)) {
			return false;
		}

		// Are any of our children locked by somebody else?
		String childLocker = getLocker(getNextLockedChild(address));

		if ((childLocker != null) && !childLocker.equals(id)) {

			return false;
		}

		// Are any of our parents locked by somebody else?
		String parentLocker = getLocker(getNextLockedParent(address));

		if ((parentLocker != null) && !parentLocker.equals(id)) {
			return false;
		}

		return true;
	}


	private void lock(final String address, final String id) {
		synchronized (currentLocks) {
			// Callers must check conflicts first; this only records the lock. Locking an address
			// that is already locked keeps the first holder, adds no new expiry, and replaces no
			// queue.
			if (!currentLocks.containsKey(address)) {
				if (lctrl != null) {
					lctrl.addLockExpiration(address, lockTimeout);
					lctrl.checkLocks();
				}
				currentLocks.put(address, id);
				// A fresh hold-back queue is created with each lock, and unlock merges it away.
				myDataUpdateNotificationQueues.put(address, new DataUpdateNotificationQueue());
			}
			LOGGER.trace("# locks: {}", currentLocks.size());
		}
	}


	private void unlock(final String address, final String id) {
		synchronized (currentLocks) {
			// Only the holder's id releases the lock; any other id leaves it unchanged.
			if (currentLocks.containsKey(address) && currentLocks.get(address).equals(id)) {
				currentLocks.remove(address);
				if (lctrl != null) {
					lctrl.releaseLock(address);
				}

				final String directParent = getNextLockedParent(address);
				IDataUpdateNotificationQueue mergeQueue;
				if (directParent == null) {
					mergeQueue = myDataUpdateNotificationQueues.get(MAIN_NOTIFICATION_QUEUE_ID);
				} else {
					mergeQueue = myDataUpdateNotificationQueues.get(directParent);
				}
				// Notifications held for this address move to the queue of the nearest
				// still-locked parent, or to the main queue if there is none. Removing the lock
				// entry first keeps this address out of that search.
				mergeQueue.merge(myDataUpdateNotificationQueues.get(address));
				myDataUpdateNotificationQueues.remove(address);
			}
			LOGGER.trace("# locks: {}", currentLocks.size());
		}
	}


	/**
	 * This method locks the specified subtree with an entry in the map of locked nodes.
	 * 
	 * @param address
	 *            Address of the subtree that will be locked
	 * @param lockerId
	 *            Id that is responsible for the subtree
	 * @throws ChildLockedException
	 * @throws ParentLockedException
	 */
	@Override
	public final void lockSubtree(final String address, final String lockerId)
			throws NoPermissionException, NodeNotExistingException, ChildLockedException, ParentLockedException {
		final String wellFormedAddress = makeWellFormedAddress(address);
		// The system id and the local root never take or need a lock. The call returns without
		// recording anything.
		if (lockerId.equals(SYSTEM_USER_ID) || wellFormedAddress.equals(LOCAL_KNOWLEDGE_ROOT)) {
			return;
		}

		if ((lockerId == null) || lockerId.isEmpty()) {
			LOGGER.warn("Empty or null ID cannot set a lock on '{}'", wellFormedAddress);
			throw new NoPermissionException("Empty lockerId cannot set locks!");
		}
		LOGGER.trace("{} is trying to lock {}", lockerId, wellFormedAddress);

		if (!db.nodeExists(wellFormedAddress)) {
			LOGGER.warn("Cannot lock '{}', the address does not exists.", wellFormedAddress);
			throw new NodeNotExistingException("Cannot lock '" + wellFormedAddress + "', the address does not exists.");
		}

		synchronized (currentLocks) {
			String currentLocker = null;
			String lockedAddress = null;

			// check if something already locked matches our conditions, ie is relevant. this would
			// constitute a conflict
			// first the parents, because they are most important
			if ((lockedAddress = getNextLockedParent(wellFormedAddress)) != null) {
				currentLocker = currentLocks.get(lockedAddress);
			}
			else if ((lockedAddress = getNextLockedChild(wellFormedAddress)) != null) {
				currentLocker = currentLocks.get(lockedAddress);
			}
			else {
				currentLocker = currentLocks.get(wellFormedAddress);
				lockedAddress = wellFormedAddress;
			}

			if (currentLocker != null) {
				if (lockerId.equals(currentLocker)) {
					lock(wellFormedAddress, lockerId);
					return;
				}
				LOGGER.error("'{}' cannot lock '{}', '{}' is already locked by '{}'", lockerId, wellFormedAddress,
						lockedAddress, currentLocker);
				final String exceptionMessage = lockerId + " cannot lock '" + wellFormedAddress + "', '" + lockedAddress
						+ "' is already locked by '" + currentLocker + "'";
				// The exception type follows address length. Equal means the address itself is
				// locked (NoPermissionException), shorter means a parent (ParentLockedException),
				// longer means a child (ChildLockedException). Locking "/a/b" while "/a" is held
				// by another id gives ParentLockedException.
				if (lockedAddress.equals(wellFormedAddress)) {
					throw new NoPermissionException(exceptionMessage); // there is already a lock
				} else if (lockedAddress.length() < wellFormedAddress.length()) {
					throw new ParentLockedException(exceptionMessage);
				} else if (lockedAddress.length() > wellFormedAddress.length()) {
					throw new ChildLockedException(exceptionMessage);
				}
			} else {
				lock(wellFormedAddress, lockerId);
			}
		}
	}


	@Override
	public void lockSubtreeBlocking(final String address, final String lockerId, final long timeout)
			throws NodeLockedException, NoPermissionException, NodeNotExistingException, ChildLockedException, ParentLockedException {
		final String wellFormedAddress = makeWellFormedAddress(address);
		final long waitUntil = System.currentTimeMillis() + timeout;
		synchronized (currentLocks) {
			// With no lock of another id at the address, the lock is tried at once and parent or
			// child conflicts still throw. Otherwise the id is queued and waits until an unlock
			// hands the lock to it, or throws NodeLockedException when its timeout passes first.
			final String currentLocker = currentLocks.get(wellFormedAddress);
			if ((currentLocker == null) || currentLocker.equals(lockerId)) {
				lockSubtree(wellFormedAddress, lockerId);
			} else {
				List<StringAndLong> waitingIds;
				if (lockFifoQueue.containsKey(wellFormedAddress)) {
					waitingIds = lockFifoQueue.get(wellFormedAddress);
				} else {
					waitingIds = new LinkedList<StringAndLong>();
				}
				final StringAndLong waiting = new StringAndLong(lockerId, waitUntil);
				waitingIds.add(waiting);
				lockFifoQueue.put(wellFormedAddress, waitingIds);
				try {
					while (!lockerId.equals(currentLocks.get(wellFormedAddress)) && (System.currentTimeMillis() < waitUntil)) {
						currentLocks.wait(Math.max(1, waitUntil - System.currentTimeMillis()));
					}
				} catch (final InterruptedException e) {
					Thread.currentThread().interrupt();
				}
				if (!lockerId.equals(currentLocks.get(wellFormedAddress))) {
					waitingIds.remove(waiting);
					throw new NodeLockedException(lockerId + " could not lock '" + wellFormedAddress + "' in time");
				}
			}
		}
	}


	@Override
	public final void unlockSubtree(final String address, final String lockerId)
			throws ParentLockedException, NoPermissionException, NodeNotExistingException {

		final String wellFormedAddress = makeWellFormedAddress(address);
		if (((lockerId != null) && lockerId.equals(SYSTEM_USER_ID))
				|| ((wellFormedAddress != null) && wellFormedAddress.equals(LOCAL_KNOWLEDGE_ROOT))) {
			return;
		}

		if ((lockerId == null) || lockerId.isEmpty()) {
			LOGGER.warn("Empty or null ID cannot remove a lock on '{}'", address);
			throw new NoPermissionException("Empty lockerId cannot remove locks!");
		}
		LOGGER.trace("{} is trying to unlock {}", lockerId, wellFormedAddress);

		synchronized (currentLocks) {
			String currentLocker = null;
			String lockedAddress = null;

			// check if something already locked matches our conditions, ie is relevant. this would
			// constitute a conflict
			// first the parents, because they are most important
			if ((lockedAddress = getNextLockedParent(wellFormedAddress)) != null) {
				currentLocker = currentLocks.get(lockedAddress);
			}
			else if ((lockedAddress = getNextLockedChild(wellFormedAddress)) != null) {
				currentLocker = currentLocks.get(lockedAddress);
			}
			else {
				currentLocker = currentLocks.get(wellFormedAddress);
				lockedAddress = wellFormedAddress;
			}

			if (currentLocker != null) {
				if (!lockerId.equals(currentLocker)) {
					LOGGER.error("'{}' cannot unlock '{}', '{}' is locked by '{}'", lockerId, wellFormedAddress,
							lockedAddress, currentLocker);
					throw new NoPermissionException(lockerId + " cannot unlock '" + wellFormedAddress + "', '"
							+ lockedAddress + "' is locked by '" + currentLocker + "'");
				}
				// When the id holds an enclosing lock, unlock removes only an exact entry at this
				// address, and the enclosing lock stays. If nothing relevant is locked, the call
				// does nothing.
				unlock(wellFormedAddress, lockerId);

				// Drop the waiting IDs whose time ran out from the FIFO queue, and hand the lock to
				// the first one that still waits:
				if (lockFifoQueue.containsKey(wellFormedAddress)) {
					final List<StringAndLong> waitingIds = lockFifoQueue.get(wellFormedAddress);
					for (final Iterator<StringAndLong> it = waitingIds.iterator(); it.hasNext();) {
						final StringAndLong entry = it.next();
						if (entry.getTimeout() < System.currentTimeMillis()) {
							it.remove();
						} else {
							if (isLockableBy(wellFormedAddress, entry.getId())) {
								it.remove();
								lock(wellFormedAddress, entry.getId());
							}
							break;
						}
					}
					currentLocks.notifyAll();
				}
			}
		}
	}


	/**
	 * This could be called if a subtree should be unlocked due to a timeout.
	 * 
	 * @param address
	 *            The part of the Knowledgetree that should be unlocked.
	 */
	@Override
	public final void lockTimeOutSubtree(final String address)
			throws ParentLockedException, NoPermissionException, NodeNotExistingException {
		LOGGER.debug("Timeout for lock on {}.", address);
		// Unlocks under the current holder's own id so the ownership check passes. With no lock at
		// the address the holder is null, and unlockSubtree throws NoPermissionException. The
		// address must be well-formed to match a key.
		unlockSubtree(address, currentLocks.get(address));
	}


	/**
	 * Returns a hash for the subtree at address
	 * 
	 * @param address
	 * @return
	 * @throws NodeNotExistingException
	 */
	@Override
	public final int getSubtreeHash(final String address) throws NodeNotExistingException {
		final String wellFormedAddress = makeWellFormedAddress(address);
		final StringBuffer hashString = new StringBuffer();
		for (final String nextChild:db.getAllChildAddresses(wellFormedAddress)) {
			hashString.append(getSubtreeHash(nextChild));
			hashString.append('-');
		}

		// Only addresses enter the hash; values and properties do not. A childless "/a" hashes to
		// String.valueOf("/a".hashCode()).hashCode(). The result depends on child order.
		hashString.append(wellFormedAddress.hashCode());

		LOGGER.trace("Returning hash for \"{}\": \"{}\"", hashString, hashString.toString().hashCode());
		return hashString.toString().hashCode();
	}


	/**
	 * This method adds a new node to the tree with its custom type.
	 * 
	 * @param address
	 *            Address of the new node to add.
	 * @param type
	 *            Type of data that can be stored within the new node.
	 * @param creatorId
	 *            ID of the Javakor creating the node.
	 * @throws NodeLockedException
	 */
	@Override
	public final void addNode(final String address, final String type, final String creatorId)
			throws NodeLockedException, NoPermissionException, NodeAlreadyExistingException, ParentNotExistingException {
		final List<String> types = new LinkedList<String>();
		// The type is normalized to address form, e.g. "basic/text" becomes "/basic/text".
		types.add(makeWellEscapedElement(PROPERTY_LIST_ID.TYPE, type));

		addNode(address, types, creatorId);
	}


	/**
	 * This method adds a new node to the tree with multiple custom types.
	 * 
	 * @param address
	 *            Address of the new node to add.
	 * @param types
	 *            List of types
	 * @param creatorId
	 *            ID of the Javakor creating the node.
	 * @throws NodeLockedException
	 */
	@Override
	public final synchronized void addNode(final String address, final List<String> types, final String creatorId)
			throws NodeLockedException, NoPermissionException, NodeAlreadyExistingException, ParentNotExistingException {

		final String wellFormedAddress = makeWellFormedAddress(address);
		final String parent = db.getParentNodeAddress(wellFormedAddress);
		// The parent must exist before a child is added.
		if ((parent != null) && !db.nodeExists(parent)) {
			throw new ParentNotExistingException(
					"Cannot add node at " + wellFormedAddress + " because the parent node does not exist at " + parent);
		}

		final String lockedParent = getNextLockedParent(wellFormedAddress);
		final String lockerId = (lockedParent == null) ? null : currentLocks.get(lockedParent);

		// Only the nearest locked parent can block creation, and its holder or the system id may
		// still add. Locks at the address itself or below it are not checked.
		if ((lockedParent == null) || lockerId.equals(creatorId) || creatorId.equals(SYSTEM_USER_ID)) {

			db.addNode(wellFormedAddress, types, creatorId);
			logStructureUpdate(wellFormedAddress);

		} else {
			throw new NodeLockedException(creatorId + " cannot add Node at " + wellFormedAddress + " because "
					+ lockedParent + " is locked by " + lockerId);
		}
	}


	/**
	 * This method removes the specified subtree at address.
	 * 
	 * @param address
	 *            Address of the subtree to be removed
	 * @param removerId
	 *            ID of the kor that want to remove the part of the tree
	 * @throws NodeLockedException
	 *             Indicates that at least one node in the subtree cannot be removed
	 * @throws ChildLockedException
	 * @throws ParentLockedException
	 */
	@Override
	public final void removeSubtree(final String address, final String removerId)
			throws NodeLockedException, ChildLockedException, ParentLockedException, NoPermissionException,
			NodeNotExistingException {
		final String wellFormedAddress = makeWellFormedAddress(address);
		LOGGER.debug("Trying to remove subtree/node {}", wellFormedAddress);

		if (!db.nodeExists(wellFormedAddress)) {
			LOGGER.debug("There is no accessible node at {}. Removing nothing.", wellFormedAddress);
			return;
		}

		// First call locking-method to make sure the subtree is locked
		lockSubtree(wellFormedAddress, removerId); // if there already is a lock, nothing happens

		// Remove locks of the subtree:
		String nextLockedChild = getNextLockedChild(wellFormedAddress);
		// Every lock below the address is released under its holder's id before the nodes are
		// deleted, so that no entry in currentLocks refers to a removed node.
		while (nextLockedChild != null) {
			unlockSubtree(nextLockedChild, getLocker(nextLockedChild));
			nextLockedChild = getNextLockedChild(wellFormedAddress);
		}

		// Remove subtree:
		final List<String> addresses = db.getAllChildAddresses(wellFormedAddress);
		for (final String childAddress:addresses) {
			db.removeNode(childAddress);
		}

		// Descendants are removed first, then the node itself and its archived entries. Only the
		// subtree root is logged as a structure update.
		db.removeNode(wellFormedAddress); // removes the parent itself
		db.removeArchivedSubtree(wellFormedAddress); // removes all archive items

		try {
			unlockSubtree(wellFormedAddress, removerId);
		} catch (final NodeNotExistingException e) { // if deleted node does not exist, unlockSubtree
			// throws this exception
			LOGGER.trace("Deleted node does not exist, this exception can be ignored: {}", e.getMessage());
		}

		logStructureUpdate(wellFormedAddress);

		LOGGER.trace("Removed subtree/node {}", wellFormedAddress);
	}


	/**
	 * Returns an string representation of the current node and its subnodes, depending on the
	 * serializationDegree. If the string '/*' is given as startAddress, everything below the
	 * structure update log root is retrieved recursively.
	 * 
	 * @param startAddress
	 *            The address of the first node that should be serialized.
	 * @param readerId
	 *            String which is used to decide if a node should be in the serialisation.
	 * @param serializationDegree
	 *            How much of the knowledge tree is serialized?
	 * @param informationToInclude
	 * @param removeThisPrefixFromFulladdresses
	 *            Removes the given String from the front of full addresses. Useful when sending
	 *            serialized parts from one node to another.
	 * @param indentionDepth
	 *            Indention of the serialized text. -1 no newline, otherwise indent by this amount
	 * @return String representation of the serialized Nodetree
	 * @throws NodeNotExistingException
	 */
	@Override
	public final String serializeSubtree(final String startAddress, final String readerId,
			SERIALIZATION_DEGREE serializationDegree, final EnumSet<PROPERTY_LIST_SERIALIZATION> informationToInclude,
			final String removeThisPrefixFromFulladdresses, final int indentionDepth)
					throws NodeNotExistingException, NoPermissionException, NodeLockedException {

		// Check for the wildcard address:
		String wellFormedAddress = makeWellFormedAddress(startAddress);
		if ("/*".equals(wellFormedAddress)) {
			LOGGER.debug("Serializing everything below {}.", myStructureUpdateLogRoot);
			wellFormedAddress = myStructureUpdateLogRoot;

			serializationDegree = (serializationDegree == SERIALIZATION_DEGREE.NODE_WITHOUT_VALUE)
					? SERIALIZATION_DEGREE.RECURSIVE_WITHOUT_VALUES : SERIALIZATION_DEGREE.RECURSIVE;

		}

		// The system id must be able to read the node, and readerId must be a listed reader or "*"
		// must be set. Unreadable or locked children are left out silently further down.
		if (!contains(wellFormedAddress, SYSTEM_USER_ID, PROPERTY_LIST_ID.READER, readerId)) { // No
																								// permission?
			LOGGER.debug("Node {} is not readable by {}", wellFormedAddress, readerId);
			throw new NoPermissionException(wellFormedAddress + " cannot be read by " + readerId);
		}

		final StringBuffer nodeString = new StringBuffer();

		// Get the indention right:
		String indentionString = null;
		int newIndentionDepth = indentionDepth;
		// Depth 2 puts a line break and ".." before the opening tag, and again before the closing
		// tag. Children get depth 3. A depth of -1 produces output without line breaks.
		if (indentionDepth != -1) {
			for (int i = indentionDepth; i > 0; i--) {
				nodeString.append(".");
			}
			indentionString = nodeString.toString();
			newIndentionDepth++;
			nodeString.insert(0, System.getProperty("line.separator"));
		}

		String lockers = "";
		if (currentLocks.containsKey(wellFormedAddress)) {
			lockers = currentLocks.get(wellFormedAddress);
		}
		nodeString.append(db.xmlOpen(wellFormedAddress, informationToInclude, readerId,
				removeThisPrefixFromFulladdresses, lockers));

		// Serialize subtree:
		final String value = getValue(wellFormedAddress, readerId);
		if (((serializationDegree != SERIALIZATION_DEGREE.NODE_WITHOUT_VALUE)
				&& (serializationDegree != SERIALIZATION_DEGREE.RECURSIVE_WITHOUT_VALUES)) && (value != null)
				&& !value.isEmpty()) {
			if (indentionString != null) {
				nodeString.append(System.getProperty("line.separator"));
				nodeString.append(indentionString);
			}
			nodeString.append("<![CDATA[");
			// Splits any "]]>" in the value so the CDATA section cannot end early. "a]]>b" becomes
			// "<![CDATA[a]]]]><![CDATA[>b]]>".
			nodeString.append(value.replace("]]>", "]]]]><![CDATA[>"));
			nodeString.append("]]>");
		}

		// WITH_CHILDREN serializes direct children only, as NODE_WITHOUT_VALUE. The recursive
		// degrees pass their own degree down.
		if ((serializationDegree == SERIALIZATION_DEGREE.WITH_CHILDREN)
				|| (serializationDegree == SERIALIZATION_DEGREE.RECURSIVE)
				|| (serializationDegree == SERIALIZATION_DEGREE.RECURSIVE_WITHOUT_VALUES)) {
			final List<String> children = db.getDirectChildrenAddresses(wellFormedAddress);
			if (children != null) {
				for (String nextChild:children) {
					LOGGER.trace("Next child address to be displayed: {}", nextChild);
					try {
						if ((serializationDegree == SERIALIZATION_DEGREE.RECURSIVE)
								|| (serializationDegree == SERIALIZATION_DEGREE.RECURSIVE_WITHOUT_VALUES)) {
							if (!nextChild.endsWith("/")) {
								nextChild += "/";
							}
							try {
								nodeString.append(serializeSubtree(nextChild, readerId, serializationDegree,
										informationToInclude, removeThisPrefixFromFulladdresses, newIndentionDepth));
							} catch (final NoPermissionException e) {
								LOGGER.trace("Found non-readable child {}", nextChild);
							}
						} else {
							try {
								nodeString.append(serializeSubtree(nextChild, readerId,
										SERIALIZATION_DEGREE.NODE_WITHOUT_VALUE, informationToInclude,
										removeThisPrefixFromFulladdresses, newIndentionDepth));
							} catch (final NoPermissionException e) {
								LOGGER.trace("Found non-readable child {}", nextChild);
							}
						}
					} catch (final NodeLockedException e) {
						LOGGER.trace("Found non-readable child {}", nextChild);
					}
				}
			}
		}

		if (indentionString != null) {
			nodeString.append(System.getProperty("line.separator"));
			nodeString.append(indentionString);
		}
		nodeString.append(db.xmlClose(wellFormedAddress));

		return nodeString.toString();

	}


	/**
	 * Adds a (sub)tree to the knowledgetree at the specified parentAddress.
	 * serializedSubtree must be a valid XML definition of the tree. If the parentAddress contains a
	 * nodeName at its end (sth. like /user/test/foo) serializedSubtree can start with a nodeGroup:
	 * {@link #TAGNAME_NODE_GROUP} when only the first/ outer node should get assigned the
	 * last element of parentAddress as name. The other children will just be added as children of
	 * this node.
	 * 
	 * @param parentAddress
	 *            where in the tree serializedSubtree should be added, this will be a folder if no
	 *            nodeGroup tag is set at the beginning of serializedSubtree
	 * @param creatorId
	 *            the ID of the local KORInterface or the originator that wants to deploy a subtree
	 * @param serializedSubtree
	 *            String of a XML-representation of the subtree which will be added
	 * @param initializeModelsFromRepository
	 */
	@Override
	public final void addSubtreeFromSerialized(final String parentAddress, final String creatorId,
			final String serializedSubtree, final boolean initializeModelsFromRepository)
					throws ParentNotExistingException, NodeLockedException, NoPermissionException,
					RequiredDataMissingException, NodeNotExistingException, ChildLockedException, ParentLockedException {
		String wellFormedAddress = makeWellFormedAddress(parentAddress);

		LOGGER.trace("{} adds serialized node at {}: {}", creatorId, wellFormedAddress, serializedSubtree);

		// There will be a new node, if string after the last occurrence of "/" is not empty
		String overrideFirstNodeName = null;
		// Splits off the last address part as the name of the first imported node. "/a/b/c" gives
		// override "c" under "/a/b", and "/x" gives override "x" under "/". With "/" nothing is
		// split, and the elements are added directly below "/".
		if (wellFormedAddress.length() > 1) {
			overrideFirstNodeName = wellFormedAddress.substring(wellFormedAddress.lastIndexOf("/") + 1);
			wellFormedAddress = makeWellFormedAddress(wellFormedAddress.substring(0, wellFormedAddress.lastIndexOf("/")));
			LOGGER.trace("Overriding/ creating node {} below {}", overrideFirstNodeName, wellFormedAddress);
		}

		// Lock or take over the wellFormedAddress node:
		String lockCandidate = wellFormedAddress;
		// If no parent is locked, getNextLockedParent returns null and isLocked is asked about
		// "/". It throws when "/" is not a node, and the catch treats that as "no lock held".
		boolean gotLock = isLocked(lockCandidate, creatorId); // is the candidate already locked by us?
		try {
			gotLock = gotLock || isLocked(getNextLockedParent(lockCandidate), creatorId); // or any of its parents?
		} catch (final NodeNotExistingException e1) {
			LOGGER.trace("Coudlnt acquire lock, node doesnt exist: {}", e1.getLocalizedMessage());
		}

		// Retries every 200 ms with no upper bound while the lock conflicts or is held by another
		// id. Only an interrupt ends the wait, as a NodeLockedException. NodeNotExistingException
		// from lockSubtree is not caught and ends the import. For the system id or the local root,
		// lockSubtree returns at once without storing any lock.
		while (!gotLock) {
			try {
				try {
					lockSubtree(lockCandidate, creatorId);
					gotLock = true;
				} catch (final ChildLockedException e) {
					LOGGER.info("Lock spinning at {}.", lockCandidate);
					Thread.sleep(200);
				} catch (final ParentLockedException e) {
					LOGGER.info("Lock spinning at {}.", lockCandidate);
					Thread.sleep(200);
				} catch (final NoPermissionException e) { // no permission
					LOGGER.info("Lock spinning at {}.", lockCandidate);
					Thread.sleep(200);
				}
			} catch (final InterruptedException e) {
				throw new NodeLockedException(e.getLocalizedMessage());
			} // thrown by sleep()
		}

		// Create an InputStream from the XML string:
		ByteArrayInputStream input = null;
		try {
			input = new ByteArrayInputStream(serializedSubtree.getBytes("UTF-8"));
		} catch (final UnsupportedEncodingException e1) {
			LOGGER.error("{} encoding is not supported by your system. Cannot load data!", "UTF-8");
			e1.printStackTrace();
		}
		final XMLInputFactory factory = XMLInputFactory.newFactory();
		// Serialized subtrees may come from other parties, so no DTDs or external entities are resolved:
		factory.setProperty(XMLInputFactory.SUPPORT_DTD, Boolean.FALSE);
		factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
		XMLStreamReader parser;
		try {
			parser = factory.createXMLStreamReader(input);
			// Starts with first XML-Tag, followed by all child-XML-tags recursive:
			// Root node is at wellFormedAddress
			String currentAddress = wellFormedAddress;
			while (parser.hasNext()) {
				String nodeName = null;
				List<String> types = null;
				// Reset on every parser event. Attributes apply only to the START_ELEMENT that
				// carries them, and text is written in the CHARACTERS event that reads it.
				int version = 0;
				Timestamp timeStamp = null;
				List<String> readers = null;
				List<String> writers = null;
				List<String> subscribers = null;
				String value = null;
				boolean delete = false;
				final int event = parser.next();
				switch (event) {
					case XMLStreamConstants.START_ELEMENT:
						nodeName = parser.getLocalName();
						// A pending override renames the first element before the node-group
						// check. So even a serializedNodeSet root becomes the named node, and
						// wellFormedAddress becomes that node, e.g. "/a/b" plus "c" gives
						// "/a/b/c".
						if (overrideFirstNodeName != null) {
							// Override the new nodeGroupName
							nodeName = overrideFirstNodeName;
							if (!wellFormedAddress.endsWith("/")) {
								wellFormedAddress += "/";
							}

							wellFormedAddress += overrideFirstNodeName;
						}
						// Escape the node name as XML and emit a warning if the name is wrong:
						final String oldName = nodeName;
						// escapeXml changes names with characters such as "&", e.g. "a&b" becomes
						// "a&amp;b". The escaped form becomes the address part.
						nodeName = StringEscapeUtils.escapeXml(nodeName);
						if (!oldName.equals(nodeName)) {
							LOGGER.warn("Something is wrong with this node's name: {} != {}. Using {}.", oldName,
									nodeName, nodeName);
						}

						// If the base node group is read in here, it should not be added:
						if (nodeName.equals(TAGNAME_NODE_GROUP)) {
							// A node group adds neither a node nor an address part. Its children
							// attach to the current address.
							continue;
						}

						// The node name must become the last part of the address that has to be
						// inserted into the local tree
						if (!currentAddress.endsWith("/")) {
							currentAddress += "/";
						}
						currentAddress += nodeName;

						// Check all attributes of the serialized node and search for predefined
						// input parameters that might be stored in the XML:
						for (int i = parser.getAttributeCount() - 1; i >= 0; i--) {
							final String attrName = parser.getAttributeLocalName(i);
							if (attrName.equals("type")) {
								types = new LinkedList<String>();
								// List attributes are split on commas and trimmed, so "a, b" gives
								// "a" and "b". Empty entries reach the add methods, which skip
								// them.
								for (int j = 0; j < parser.getAttributeValue(i).split(",").length; j++) {
									final String nextType = parser.getAttributeValue(i).split(",")[j];
									types.add(nextType.trim());
								}
							} else if (attrName.equals("reader")) {
								readers = new LinkedList<String>();
								for (int j = 0; j < parser.getAttributeValue(i).split(",").length; j++) {
									final String nextReader = parser.getAttributeValue(i).split(",")[j];
									readers.add(nextReader.trim());
								}
							} else if (attrName.equals("writer")) {
								writers = new LinkedList<String>();
								for (int j = 0; j < parser.getAttributeValue(i).split(",").length; j++) {
									final String nextWriter = parser.getAttributeValue(i).split(",")[j];
									writers.add(nextWriter.trim());
								}
							} else if (attrName.equals("subscriber")) {
								subscribers = new LinkedList<String>();
								for (int j = 0; j < parser.getAttributeValue(i).split(",").length; j++) {
									final String nextSubscriber = parser.getAttributeValue(i).split(",")[j];
									subscribers.add(nextSubscriber.trim());
								}
							} else if (attrName.equals("version")) {
								// A non-numeric version throws NumberFormatException out of this
								// method.
								version = Integer.parseInt(parser.getAttributeValue(i));
							} else if (attrName.equals("timeStamp")) {
								final String timestampString = parser.getAttributeValue(i);
								try {
									// Timestamp.valueOf accepts only "yyyy-[m]m-[d]d
									// hh:mm:ss[.f...]"; anything else is logged and rethrown.
									timeStamp = Timestamp.valueOf(timestampString);
								} catch (final IllegalArgumentException e) {
									LOGGER.warn("Received serialized node with illegal timestamp String: {}",
											timestampString);
									throw e;
								}
							} else if (attrName.equals("delete")) {
								// Only the exact value "delete" marks the node for removal.
								delete = parser.getAttributeValue(i).equals("delete");
							} else if (attrName.equals("fullAddress")) {
								LOGGER.trace(
										"Starting to collect fulladdress relative to {} and override currentAddress: {}",
										wellFormedAddress, currentAddress);
								// fullAddress is resolved against wellFormedAddress, not the
								// current nesting. Base "/a/b" with "/x" gives "/a/b/x". Base "/"
								// with "/x/y" gives "/x/y", and base "/a/b" with "/" stays "/a/b".
								// The closing tag then strips one part from this resolved address.
								currentAddress = wellFormedAddress;
								if ((!currentAddress.endsWith("/")) && !parser.getAttributeValue(i).equals("/")) {
									currentAddress += parser.getAttributeValue(i);
								} else {
									// FullAddress begins with "/", remove it
									currentAddress += parser.getAttributeValue(i).substring(1);
								}
								LOGGER.trace("Using fulladdress: {}", currentAddress);
							}
						}

						// Do we need to remove the node?
						if (delete == true) {
							LOGGER.trace("Removing {}", currentAddress);
							try {
								removeSubtree(currentAddress, creatorId);
							} catch (final NodeNotExistingException e) {
								LOGGER.trace("{} was already deleted.", currentAddress);
							}
						} else {

							// If the node does not exist, it must be created:
							boolean nodeCreated = false;
							if (!db.nodeExists(currentAddress)) {

								// A new node needs a type attribute, otherwise the import stops
								// here. Nodes already added in this call stay in the tree.
								if ((types == null) || types.isEmpty()) {
									LOGGER.error("Type missing at non-existing node {}, nodes: {}", currentAddress,
											this.toString());
									throw new RequiredDataMissingException(currentAddress);
								}
								try {
									addNode(currentAddress, types, creatorId);
									nodeCreated = true;
								} catch (final NodeAlreadyExistingException e) {
									LOGGER.trace("Node at {} was reported as non existent but does exist?!",
											currentAddress);
								}
							}

							// Make sure the node is readable and writable for the creator, if the
							// creator created it or is already allowed to write it:
							if (nodeCreated || SYSTEM_USER_ID.equals(creatorId)
									|| isWritableBy(currentAddress, SYSTEM_USER_ID, creatorId)) {
								// Reader and writer rights for the creator are added under the
								// system id, but only for a node it created, when it is the system
								// id, or when it already writes there.
								add(currentAddress, SYSTEM_USER_ID, PROPERTY_LIST_ID.READER, creatorId);
								add(currentAddress, SYSTEM_USER_ID, PROPERTY_LIST_ID.WRITER, creatorId);
							}

							// Runs even without a type attribute. On an existing node the creator
							// must then still be a writer, or NoPermissionException is thrown.
							add(currentAddress, creatorId, PROPERTY_LIST_ID.TYPE, types);

							// Init Models from the Repository if requested.
							if (initializeModelsFromRepository && (types != null) && !types.isEmpty()) {
								loadIncludedTypeDataFromModelRepository(currentAddress, creatorId, types);
							}

							// Lock handover for the first node: the new node is locked before the
							// old candidate is released, so the imported region is never left
							// unlocked in between. Locking the new node succeeds because its
							// parent is held by the same id. After this the lock covers only the
							// new node, and the override is used once.
							if (overrideFirstNodeName != null) {
								// Initial part of creation, take over lock
								lockSubtree(wellFormedAddress, creatorId);
								unlockSubtree(lockCandidate, creatorId);
								lockCandidate = wellFormedAddress;

								overrideFirstNodeName = null;
							}

							// now add reader, writer, subscriber
							if ((readers != null) && !readers.isEmpty()) {
								addReader(currentAddress, creatorId, readers);
							}
							if ((writers != null) && !writers.isEmpty()) {
								addWriter(currentAddress, creatorId, writers);
							}
							if ((subscribers != null) && !subscribers.isEmpty()) {
								addSubscriber(currentAddress, creatorId, subscribers);
							}

							// A version of 0 counts as "not given" and is never written.
							if (version != 0) {
								db.setVersionNumber(currentAddress, version);
							}
							if (timeStamp != null) {
								db.setTimeStamp(currentAddress, timeStamp);
							}

						}// if delete == false
						break;
					case XMLStreamConstants.END_ELEMENT:
						nodeName = parser.getLocalName();
						LOGGER.trace("At {} trying to remove last element from {}", nodeName, currentAddress);

						// The last XML-end-tag was added. Remove last part of the address
						if (!nodeName.equals(TAGNAME_NODE_GROUP) && (currentAddress.lastIndexOf("/") > 0)) {
							currentAddress = currentAddress.substring(0, currentAddress.lastIndexOf("/"));
						}
						break;
					case XMLStreamConstants.CHARACTERS:
						if (!parser.isWhiteSpace()) {
							// We don't need to take care of the indentions, as long as it's whitespace
							value = parser.getText();

							// setValue still applies the write and lock checks and queues
							// notifications. Only the timestamp and version are restored
							// afterwards.
							LOGGER.trace("Setting value {} at address {} (by {}).", value, currentAddress, creatorId);
							// We don't want to update the timeStamp and versionNumber
							// when setting a value during building the tree:
							final Timestamp oldTimeStamp = db.getTimeStamp(currentAddress);
							final int oldVersionNumber = db.getVersionNumber(currentAddress);
							setValue(currentAddress, creatorId, value);
							db.setTimeStamp(currentAddress, oldTimeStamp);
							db.setVersionNumber(currentAddress, oldVersionNumber);
						}
						break;
					case XMLStreamConstants.END_DOCUMENT:
						parser.close();
						break;
					default:
						break;
				}
			}

		} catch (final XMLStreamException e) {
			LOGGER.error("Parsing error {} in {}XML_start{}{}{}XML_stop", e, System.getProperty("line.separator"),
					System.getProperty("line.separator"), serializedSubtree, System.getProperty("line.separator"));
			throw new RequiredDataMissingException(
					System.getProperty("line.separator") + e + System.getProperty("line.separator") + serializedSubtree);
		} finally {
			IOUtils.closeQuietly(input);

			try {
				// This also releases a lock the caller already held on the candidate before the
				// call, and runs when the import failed too. A lock taken on an enclosing parent
				// is left in place.
				if(isLocked(lockCandidate, creatorId)) {
					unlockSubtree(lockCandidate, creatorId);
				}
			} catch (final ParentLockedException e) {
				// cannot unlock subtree because parent is locked
				LOGGER.trace("Parent of {} remains locked.", wellFormedAddress);
			}
		}
	}


	/**
	 * Loads the models for the given types from the model repository into the node at the given
	 * address. Types that are ignored, the tree root, node groups and final types are skipped.
	 * 
	 * @param wellFormedAddress
	 *            Address of the node that should be initialized.
	 * @param creatorID
	 * @param types
	 */
	private void loadIncludedTypeDataFromModelRepository(final String wellFormedAddress, final String creatorID,
			final List<String> types) throws NodeNotExistingException, NoPermissionException, NodeLockedException,
					ParentNotExistingException, RequiredDataMissingException, ChildLockedException, ParentLockedException {
		final IModelRepository myModelRepository = ModelRepository.getInstance();
		LOGGER.trace("loading the following models: {}", types);

		// Loop from last to first type:
		for (int i = types.size() - 1; i >= 0; i--) {
			// Types are taken last to first and normalized. Ignored, tree root, node group and
			// final types keep their type but get no model. A missing model is only logged.
			final String type = makeWellEscapedElement(PROPERTY_LIST_ID.TYPE, types.get(i));
			if (type.startsWith(NodeTree.PREFIX_IGNORE_TYPE) || type.equals(NodeTree.TYPE_TREE_ROOT)
					|| type.equals(NodeTree.TYPE_NODE_GROUP) || type.equals(NodeTree.FINAL_TYPE)) {

				// Includes of models is not possible for these types.
				LOGGER.trace("Not retrieving model type {} at address {}. Using serialised version instead. "
						+ "Keeping type.", type, wellFormedAddress);
				continue;
			}

			try {
				// Try to retrieve the approriate model:
				LOGGER.trace("Loading model {}.", types.get(i));

				// Add the new node if it does not already exist:
				final String nodeName = wellFormedAddress.substring(wellFormedAddress.lastIndexOf("/") + 1);
				try {
					// If the node already exists, the type is added to it instead.
					addNode(wellFormedAddress, type, creatorID);
				} catch (final NodeAlreadyExistingException e) {
					addType(wellFormedAddress, creatorID, type);
				}

				// Passing the node's own address makes addSubtreeFromSerialized use its last part
				// as the name of the model's first element, so the model merges into this node
				// rather than below it. Models loaded this way load their own included types too,
				// because the flag is true.
				addSubtreeFromSerialized(wellFormedAddress, creatorID, myModelRepository.getModel(type, nodeName), true);

			} catch (final ModelNotFoundException e) {

				LOGGER.debug(
						"Model of type {} could not be found for node {}. Using serialised version instead. Keeping type.",
						type, wellFormedAddress);
			}
		}

	}


	/**
	 * This method is called internally when new data in a subscribed node is set. The notification
	 * queues of the subscribers are updated.
	 * 
	 * @param wellFormedChangedAddress
	 *            The address of the node that was changed.
	 */
	private void newDataUpdateNotification(final String wellFormedChangedAddress)
			throws NodeNotExistingException, NoPermissionException {
		LOGGER.trace("New data update notification request for {}.", wellFormedChangedAddress);

		// Handle existing locks: notifications for the locker go to the main queue, the others are
		// held back in the queue of the locked address.
		synchronized (currentLocks) {
			// Notifications for the lock holder's own subscriptions go straight to the main queue.
			// Those of other subscribers are held in the queue of the locked address. Only
			// subscribers stored directly on the node are notified, not those of its ancestors.
			final String lockedParent = getNextLockedParent(wellFormedChangedAddress);
			if (currentLocks.containsKey(wellFormedChangedAddress)) {
				final String currentLocker = currentLocks.get(wellFormedChangedAddress);
				final List<String> subscribers = db.getSubscribers(wellFormedChangedAddress);
				for (final String subscriber:subscribers) {
					if (subscriber.equals(currentLocker)) {
						myDataUpdateNotificationQueues.get(MAIN_NOTIFICATION_QUEUE_ID).add(subscriber,
							wellFormedChangedAddress);
					} else {
						if (!myDataUpdateNotificationQueues.containsKey(wellFormedChangedAddress)) {
							myDataUpdateNotificationQueues.put(wellFormedChangedAddress, new DataUpdateNotificationQueue());
						}
						myDataUpdateNotificationQueues.get(wellFormedChangedAddress).add(subscriber,
								wellFormedChangedAddress);
					}
				}
			} else if (lockedParent != null) {
				final String currentLocker = currentLocks.get(lockedParent);
				final List<String> subscribers = db.getSubscribers(wellFormedChangedAddress);
				for (final String subscriber:subscribers) {
					if (subscriber.equals(currentLocker)) {
						myDataUpdateNotificationQueues.get(MAIN_NOTIFICATION_QUEUE_ID).add(subscriber,
							wellFormedChangedAddress);
					} else {
						// held in the locked parent's queue, which its unlock merges on
						myDataUpdateNotificationQueues.get(lockedParent).add(subscriber,
								wellFormedChangedAddress);
					}
				}
			} else {
				final List<String> subscribers = db.getSubscribers(wellFormedChangedAddress);
				for (final String subscriber:subscribers) {
					myDataUpdateNotificationQueues.get(MAIN_NOTIFICATION_QUEUE_ID).add(subscriber,
						wellFormedChangedAddress);
				}
			}
		}
	}


	@Override
	public final String getNextDataUpdateNotificationReceiver() {
		// Just return any of the receivers
		final Iterator<String> it = myDataUpdateNotificationQueues.get(MAIN_NOTIFICATION_QUEUE_ID).getReceivers().iterator();
		// Returns some receiver of the main queue, in no fixed order, without removing it. Returns
		// null when the queue is empty.
		if (it.hasNext()) {
			final String nextReceiver = it.next();
			LOGGER.trace("Returning next receiver: {}", nextReceiver);
			return nextReceiver;
		} else {
			return null;
		}

	}


	/**
	 * Returns all current changed addresses for the given subscriber and removes them from the main
	 * notification queue.
	 * 
	 * @param subscriberId
	 * @return List of all changed addresses for the subscriber.
	 */
	@Override
	public final List<String> pollNotificationsForSubscriberId(final String subscriberId) {
		// The addresses are read first, then the subscriber's entries are removed from the main
		// queue.
		final List<String> addresses = myDataUpdateNotificationQueues.get(MAIN_NOTIFICATION_QUEUE_ID).getAddressList(subscriberId);
		myDataUpdateNotificationQueues.get(MAIN_NOTIFICATION_QUEUE_ID).remove(subscriberId);
		return addresses;
	}


	@Override
	public final void setStructureUpdateLogRoot(final String structureUpdateRoot) throws NodeNotExistingException {
		final String wellFormedAddress = makeWellFormedAddress(structureUpdateRoot);
		// A missing node is only logged and keeps the old root, even though the method declares
		// NodeNotExistingException.
		if (!db.nodeExists(wellFormedAddress)) {
			LOGGER.error("The root address for structure updates '{}' doesn't exist!", wellFormedAddress);
			return;
		}

		this.myStructureUpdateLogRoot = wellFormedAddress;

		// Reset the logger with old logpoints and addresses:
		this.myStructureUpdateCount.set(0);
		// The counter and log are reset even when the same root is set again.
		this.myStructureUpdateLogger.clear();
	}


	@Override
	public final String getStructureUpdateLogRoot() {
		return this.myStructureUpdateLogRoot;
	}


	@Override
	public final long getStructureUpdateCount() {
		return myStructureUpdateCount.get();
	}


	@Override
	public final List<String> getStructureUpdateAddressesSinceCount(final long count) {
		return myStructureUpdateLogger.getChangeLogSinceId(count);
	}


	@Override
	public final synchronized List<String> getCurrentStructureUpdateAddresses() {
		// Returns null rather than an empty list when nothing changed.
		if ((myStructureUpdateLogger.getCurrentChangeLog() == null)
				|| myStructureUpdateLogger.getCurrentChangeLog().isEmpty()) {
			return null;
		}
		final List<String> updatedAddresses = myStructureUpdateLogger.getCurrentChangeLog();
		// Starts a new log point numbered with the current count.
		// getStructureUpdateAddressesSinceCount uses these numbers.
		myStructureUpdateLogger.newLogpointId(myStructureUpdateCount.get());
		return updatedAddresses;
	}


	@Override
	public final synchronized void logStructureUpdate(final String addressThatChanged) {
		if (addressThatChanged == null) {
			Thread.dumpStack();
		}

		// Only log changes in the region of the knowledge-tree that should be examined for changes:
		if (!addressThatChanged.startsWith(myStructureUpdateLogRoot)) {
			return;
		}

		// The log root is matched as plain text, so with root "/a" a change at "/ab/x" is logged
		// too.
		myStructureUpdateLogger.logChangedAddress(addressThatChanged);
		myStructureUpdateCount.getAndIncrement();
	}


	@Override
	public final String toString() {
		final StringBuffer nodeTreeString = new StringBuffer();
		try {

			// Serializes from "/" as the system id. On any exception only its message is returned.
			nodeTreeString.append(this.serializeSubtree("/", SYSTEM_USER_ID,
					INodeTree.SERIALIZATION_DEGREE.RECURSIVE, EnumSet.of(PROPERTY_LIST_SERIALIZATION.READER,
							PROPERTY_LIST_SERIALIZATION.WRITER, PROPERTY_LIST_SERIALIZATION.SUBSCRIBER,
							PROPERTY_LIST_SERIALIZATION.TYPE),
					"", 0));
		} catch (final Exception e1) {
			return e1.getMessage();
		}

		nodeTreeString.append(System.getProperty("line.separator"));
		nodeTreeString.append(" Updates: ");
		nodeTreeString.append(this.getStructureUpdateCount());
		nodeTreeString.append(System.getProperty("line.separator"));

		nodeTreeString.append(myStructureUpdateLogger);

		return nodeTreeString.toString();
	}


	/**
	 * Returns the addresses of the readable nodes that have the given type.
	 * 
	 * @param treeRootAddress
	 *            Search the tree beginning at this rootAddress
	 * @param myId
	 *            ID of the node that searches on the tree
	 * @param type
	 *            The type that the searched nodes must have
	 * @return List of addresses for the matching nodes.
	 */
	@Override
	public final List<String> getAccessibleAddressesOfType(final String treeRootAddress, final String myId,
			final String type) {
		final String wellFormedTreeRootAddress = makeWellFormedAddress(treeRootAddress);
		final String wellFormedType = makeWellEscapedElement(PROPERTY_LIST_ID.TYPE, type);
		LOGGER.trace("Searching in subtree \"{}\" for nodes of type \"{}\".", wellFormedTreeRootAddress, wellFormedType);
		// Results the id cannot read, or that throw while checking, are dropped from the returned
		// list.
		List<String> result = db.getAddressesOfType(wellFormedTreeRootAddress, wellFormedType);
		LOGGER.debug("Checking results for accessrights.");
		final List<String> readableAddresses = new ArrayList<String>();
		for (final String address:result) {
			try {
				if (isReadableBy(address, myId)) {
					readableAddresses.add(address);
				} else {
					LOGGER.trace("Result {} was excluded from type-search as it is not readable by {}", address, myId);
				}
			} catch (final Exception e) {
				LOGGER.warn("Result address " + address + " for type search of " + wellFormedType
						+ " could not be added to the result: " + e.getMessage());
			}
		}
		return readableAddresses;

	}


	/**
	 * This does a readability-check and then returns the List of types that the address holds.
	 * 
	 * @param address
	 *            Given address, the owner should know if the node can be accessed.
	 * @param myId
	 *            Id of the owner.
	 * @return List of all types at the given address.
	 * @throws NodeLockedException
	 */
	@Override
	public final List<String> getTypes(final String address, final String myId)
			throws NodeNotExistingException, NoPermissionException, NodeLockedException {
		return get(address, myId, PROPERTY_LIST_ID.TYPE);
	}


	@Override
	public final void addType(final String address, final String myId, final String type)
			throws NodeNotExistingException, NoPermissionException, NodeLockedException {
		add(address, myId, PROPERTY_LIST_ID.TYPE, type);
	}


	@Override
	public final void addType(final String address, final String myId, final List<String> types)
			throws NodeNotExistingException, NoPermissionException, NodeLockedException {
		add(address, myId, PROPERTY_LIST_ID.TYPE, types);
	}


	/**
	 * This method checks read permissions.
	 * 
	 * @param address
	 *            E.g. "/user/johndoe/Kitchen/Coldstore/thermometer"
	 * @param readerId
	 *            The ID to be checked for reading
	 * @return true if readerId is allowed to read from this address, otherwise false
	 */
	@Override
	public final boolean isReadableBy(final String address, final String readerId)
			throws NodeNotExistingException, NodeLockedException {
		final String wellFormedAddress = makeWellFormedAddress(address);
		// The reader must be listed or the wildcard "*" must be set:
		final List<String> readers = db.getReaders(wellFormedAddress);
		// Needs a listed readerId or the wildcard "*". Null readers mean not readable.
		if ((readers != null) && (readers.contains(readerId) || readers.contains("*"))) {
			return true;
		}
		return false;
	}


	@Override
	public final List<String> getReaders(final String address, final String myId)
			throws NodeNotExistingException, NoPermissionException, NodeLockedException {
		return get(address, myId, PROPERTY_LIST_ID.READER);
	}


	@Override
	public final void addReader(final String address, final String myId, final String readerId)
			throws NodeNotExistingException, NoPermissionException, NodeLockedException {
		add(address, myId, PROPERTY_LIST_ID.READER, readerId);
	}


	@Override
	public final void addReader(final String address, final String myId, final List<String> readerIds)
			throws NodeNotExistingException, NoPermissionException, NodeLockedException {
		add(address, myId, PROPERTY_LIST_ID.READER, readerIds);
	}


	@Override
	public final void removeReader(final String address, final String myId, final String readerId)
			throws NodeNotExistingException, NoPermissionException, NodeLockedException {
		final String wellformedAddress = makeWellFormedAddress(address);
		// Readers can subscribe their reader-address:
		if (isSubscribedBy(wellformedAddress, myId, readerId)) {
			// Subscriptions are removed first, because a subscriber must be a reader.
			// isSubscribedBy also sees ids subscribed on ancestors, but only this node's entry is
			// removed.
			removeSubscriber(wellformedAddress, myId, readerId);
		}
		remove(wellformedAddress, myId, PROPERTY_LIST_ID.READER, readerId);
	}


	@Override
	public final void removeReader(final String address, final String myId, final List<String> readerIds)
			throws NodeNotExistingException, NoPermissionException, NodeLockedException {
		for (final String nextReader:readerIds) {
			removeReader(address, myId, nextReader);
		}
	}


	/**
	 * This method checks write permissions.
	 * 
	 * @param address
	 *            E.g. "/user/johndoe/Kitchen/Coldstore/thermometer"
	 * @param myId
	 *            ID from which the request was send.
	 * @param writerId
	 *            ID of the writer.
	 * @return true if writerId is allowed to write at address.
	 */
	@Override
	public final boolean isWritableBy(final String address, final String myId, final String writerId)
			throws NodeNotExistingException, NoPermissionException, NodeLockedException {
		// myId must be able to read the node. The "*" wildcard grants write access to every id.
		return contains(address, myId, PROPERTY_LIST_ID.WRITER, writerId);
	}


	@Override
	public final List<String> getWriters(final String address, final String myId)
			throws NodeNotExistingException, NoPermissionException, NodeLockedException {
		return get(address, myId, PROPERTY_LIST_ID.WRITER);
	}


	@Override
	public final void addWriter(final String address, final String myId, final String writerId)
			throws NodeNotExistingException, NoPermissionException, NodeLockedException {
		add(address, myId, PROPERTY_LIST_ID.WRITER, writerId);
	}


	@Override
	public final void addWriter(final String address, final String myId, final List<String> writerIds)
			throws NodeNotExistingException, NoPermissionException, NodeLockedException {
		add(address, myId, PROPERTY_LIST_ID.WRITER, writerIds);
	}


	@Override
	public final void removeWriter(final String address, final String myId, final String writerId)
			throws NodeNotExistingException, NoPermissionException, NodeLockedException {
		final String wellformedAddress = makeWellFormedAddress(address);
		remove(wellformedAddress, myId, PROPERTY_LIST_ID.WRITER, writerId);
	}


	@Override
	public final void removeWriter(final String address, final String myID, final List<String> writerIDs)
			throws NodeNotExistingException, NoPermissionException, NodeLockedException {
		final String wellformedAddress = makeWellFormedAddress(address);
		remove(wellformedAddress, myID, PROPERTY_LIST_ID.WRITER, writerIDs);
	}


	/**
	 * This method checks if the subscriberId belongs to a subscriber at "address". This method
	 * checks all parents of address if they also have the same subscriber.
	 * 
	 * @param address
	 *            E.g. "/user/johndoe/Kitchen/Coldstore/thermometer"
	 * @param myId
	 *            ID of the caller.
	 * @param subscriberId
	 *            ID to check for the subscription
	 * @return true, if the subscriberId owns a subscription at "address"
	 */
	@Override
	public final boolean isSubscribedBy(final String address, final String myId, final String subscriberId)
			throws NodeNotExistingException, NoPermissionException, NodeLockedException {
		return getSubscribers(address, myId).contains(subscriberId);
	}


	@Override
	public final List<String> getSubscribers(final String address, final String myId)
			throws NodeNotExistingException, NoPermissionException, NodeLockedException {
		final String wellformedAddress = makeWellFormedAddress(address);
		// A lock by another id on the address or its nearest locked parent blocks the call. Locks
		// below the address do not.
		String lockedAddress = getNextLockedParent(wellformedAddress);
		if ((lockedAddress == null) && currentLocks.containsKey(wellformedAddress)) {
			lockedAddress = wellformedAddress;
		}

		if ((lockedAddress != null) && !currentLocks.get(lockedAddress).equals(myId)) {
			throw new NodeLockedException("Cannot retrieve subscribers for " + wellformedAddress + " because "
					+ lockedAddress + " is locked by another ID.");
		}

		final LinkedList<String> mySubscribers = new LinkedList<String>();
		final StringBuffer currentAddress = new StringBuffer();
		String nextAddressPart;

		// Collects subscribers from the root down the path. "/a/b" visits "/", "/a", "/a/b",
		// keeping the first occurrence of each id. "/".split("/") is empty, so the root address
		// itself yields an empty list.
		for (final String addressPart:wellformedAddress.split("/")) {
			nextAddressPart = addressPart;

			// At root, next address part is an empty string:
			if (nextAddressPart.isEmpty()) {
				nextAddressPart = "/";
			}
			if (currentAddress.length() > 1) {
				currentAddress.append("/");
			}
			currentAddress.append(nextAddressPart);
			for (final String nextSubscriber:db.getSubscribers(currentAddress.toString())) {
				if (!mySubscribers.contains(nextSubscriber)) {
					LOGGER.trace("Collected subscriber \"{}\" at {}.", nextSubscriber, currentAddress.toString());
					mySubscribers.add(nextSubscriber);
				}
			}
		}

		return mySubscribers;
	}


	/**
	 * This method add a new subscriber at given address.
	 * 
	 * @param address
	 *            E.g. "/user/johndoe/Kitchen/Coldstore/thermometer"
	 * @param myId
	 *            ID of the calling process.
	 * @param subscriberId
	 *            Subscriber that is add.
	 */
	@Override
	public final void addSubscriber(final String address, final String myId, final String subscriberId)
			throws NodeNotExistingException, NoPermissionException, NodeLockedException {

		final String wellformedAddress = makeWellFormedAddress(address);
		String lockedAddress = getNextLockedParent(wellformedAddress);
		if ((lockedAddress == null) && currentLocks.containsKey(wellformedAddress)) {
			lockedAddress = wellformedAddress;
		}

		if ((lockedAddress != null) && !currentLocks.get(lockedAddress).equals(myId)) {
			throw new NodeLockedException("Cannot retrieve subscribers for " + wellformedAddress + " because "
					+ lockedAddress + " is locked by another ID.");
		}

		// A subscriber must be able to read the node. The entry is written under the system id, so
		// myId needs no write right here.
		if (isReadableBy(wellformedAddress, subscriberId)) {
			// Use system as writer, so subscribers can be added without having rights to the
			// subscribing node:
			add(wellformedAddress, SYSTEM_USER_ID, PROPERTY_LIST_ID.SUBSCRIBER, subscriberId);
		} else {
			throw new NoPermissionException("Cannot add subscriber to " + wellformedAddress + " because either " + myId
					+ " cannot write it or " + subscriberId + " would not be able to read it.");
		}
	}


	@Override
	public final void addSubscriber(final String address, final String myId, final List<String> subscriberIds)
			throws NodeNotExistingException, NoPermissionException, NodeLockedException {
		// Empty ids are skipped. The first failure stops the loop, and ids added before it stay.
		for (final String nextSubscriber:subscriberIds) {
			if (nextSubscriber.isEmpty()) {
				continue;
			}
			addSubscriber(address, myId, nextSubscriber);
		}
	}


	@Override
	public final void removeSubscriber(final String address, final String myId, final String subscriberId)
			throws NodeNotExistingException, NoPermissionException, NodeLockedException {
		remove(address, myId, PROPERTY_LIST_ID.SUBSCRIBER, subscriberId);
	}


	@Override
	public final void removeSubscriber(final String address, final String myId, final List<String> subscriberIds)
			throws NodeNotExistingException, NoPermissionException, NodeLockedException {
		remove(address, myId, PROPERTY_LIST_ID.SUBSCRIBER, subscriberIds);
	}


	/**
	 * This method returns true if the given element is part of the property-list in the database.
	 * 
	 * @param address
	 *            Address of the node that contains the property-list.
	 * @param myId
	 *            ID of the calling program, which must be able to read the node.
	 * @param propertyListId
	 *            Type/ID of the property-list, i.e. TYPE, READER, WRITER, SUBSCRIBER etc.
	 * @param element
	 *            The element to look for.
	 * @return True if the property-list contains the element (or the wildcard for readers and
	 *         writers), false otherwise.
	 */
	private boolean contains(final String address, final String myId, final PROPERTY_LIST_ID propertyListId,
			final String element) throws NodeLockedException, NodeNotExistingException, NoPermissionException {
		final String wellFormedAddress = makeWellFormedAddress(address);

		if (!db.nodeExists(wellFormedAddress)) {
			throw new NodeNotExistingException("Node " + wellFormedAddress + " does not exist!");
		}

		if (!isReadableBy(wellFormedAddress, myId)) {
			throw new NoPermissionException(myId + " has no permission to read at " + wellFormedAddress);
		}

		// Wildcard "*" is only allowed for readers and writers:
		boolean wildcardHit = false;
		// The "*" wildcard counts only for reader and writer lists. For types the element is
		// normalized to address form before the lookup.
		if (propertyListId.equals(PROPERTY_LIST_ID.READER) || propertyListId.equals(PROPERTY_LIST_ID.WRITER)) {
			wildcardHit = db.contains(wellFormedAddress, propertyListId, "*");
		}

		return wildcardHit || db.contains(wellFormedAddress, propertyListId,
				makeWellEscapedElement(propertyListId, element));
	}


	private void add(final String address, final String myId, final PROPERTY_LIST_ID propertyListId, final String element)
			throws NodeLockedException, NodeNotExistingException, NoPermissionException {
		final String wellFormedAddress = makeWellFormedAddress(address);
		final String wellEscapedElement = makeWellEscapedElement(propertyListId, element);

		if (!db.nodeExists(wellFormedAddress)) {
			throw new NodeNotExistingException("Node " + wellFormedAddress + " does not exist!");
		}

		if (!isWritableBy(wellFormedAddress, SYSTEM_USER_ID, myId)) {
			throw new NoPermissionException(myId + " has no permission to write at " + wellFormedAddress);
		}

		try {
			db.add(wellFormedAddress, propertyListId, wellEscapedElement);
		} catch (final SQLException e) {
			e.printStackTrace();
		}

		// Type, reader and writer changes are logged as structure updates. Subscriber changes are
		// not.
		if ((propertyListId == PROPERTY_LIST_ID.TYPE) || (propertyListId == PROPERTY_LIST_ID.READER)
				|| (propertyListId == PROPERTY_LIST_ID.WRITER)) {
			logStructureUpdate(wellFormedAddress);
		}

	}


	private void add(final String address, final String myId, final PROPERTY_LIST_ID propertyListId,
			final List<String> elements) throws NodeLockedException, NodeNotExistingException, NoPermissionException {
		final String wellFormedAddress = makeWellFormedAddress(address);

		// Check permission:
		if (!db.nodeExists(wellFormedAddress)) {
			throw new NodeNotExistingException("Node " + wellFormedAddress + " does not exist!");
		}

		// Permission is checked before the empty-list shortcut, so even an empty list needs write
		// rights. Empty elements are skipped, and only type changes are logged.
		if (!isWritableBy(address, SYSTEM_USER_ID, myId)) {
			throw new NoPermissionException(myId + " has no permission to write at " + wellFormedAddress);
		}
		if ((elements == null) || elements.isEmpty()) {
			LOGGER.trace("Nothing to add to {} at {}.", propertyListId, wellFormedAddress);
			return;
		}

		for (final String nextElement:elements) {

			// Add elements:
			if (nextElement.isEmpty()) {
				continue;
			}
			final String wellEscapedElement = makeWellEscapedElement(propertyListId, nextElement);
			try {
				db.add(wellFormedAddress, propertyListId, wellEscapedElement);
			} catch (final SQLException e) {
				throw new RuntimeException(e);
			}
		}

		if (propertyListId == PROPERTY_LIST_ID.TYPE) {
			logStructureUpdate(wellFormedAddress);
		}

	}


	private final List<String> get(final String address, final String myId, final PROPERTY_LIST_ID propertyListId)
			throws NoPermissionException, NodeNotExistingException, NodeLockedException {
		final String wellFormedAddress = makeWellFormedAddress(address);

		// Check permission:
		if (!db.nodeExists(wellFormedAddress)) {
			throw new NodeNotExistingException("Node " + wellFormedAddress + " does not exist!");
		}

		if (!isReadableBy(address, myId)) {
			throw new NoPermissionException(myId + " has no permission to read at " + wellFormedAddress);
		}
		List<String> result = null;
		// CHILDREN is not handled, so null is returned for it.
		if (propertyListId.equals(PROPERTY_LIST_ID.READER)) {
			result = db.getReaders(wellFormedAddress);
		} else if (propertyListId.equals(PROPERTY_LIST_ID.WRITER)) {
			result = db.getWriters(wellFormedAddress);
		} else if (propertyListId.equals(PROPERTY_LIST_ID.TYPE)) {
			result = db.getTypes(wellFormedAddress);
		} else if (propertyListId.equals(PROPERTY_LIST_ID.SUBSCRIBER)) {
			result = db.getSubscribers(wellFormedAddress);
		}

		return result;
	}


	private void remove(final String address, final String myID, final PROPERTY_LIST_ID prop, final String element)
			throws NodeLockedException, NodeNotExistingException, NoPermissionException {
		final String wellFormedAddress = makeWellFormedAddress(address);

		// Check permission:
		if (!db.nodeExists(wellFormedAddress)) {
			throw new NodeNotExistingException("Node " + wellFormedAddress + " does not exist!");
		}

		// Logs a structure update only when a type was actually removed.
		if (!isWritableBy(address, SYSTEM_USER_ID, myID)) {
			throw new NoPermissionException(myID + " has no permission to write at " + wellFormedAddress);
		}

		// Remove property-list element:
		if (db.remove(wellFormedAddress, prop, element) && (prop == PROPERTY_LIST_ID.TYPE)) {
			// The database.remove() removed TYPE from the property-list, so update it for the
			// logger:
			logStructureUpdate(wellFormedAddress);
		}
	}


	private void remove(final String address, final String myID, final PROPERTY_LIST_ID propertyListId,
			final List<String> elements) throws NodeLockedException, NodeNotExistingException, NoPermissionException {
		// Check permission:
		final String wellFormedAddress = makeWellFormedAddress(address);

		if (!db.nodeExists(wellFormedAddress)) {
			throw new NodeNotExistingException("Node " + wellFormedAddress + " does not exist!");
		}

		if (!isWritableBy(address, SYSTEM_USER_ID, myID)) {
			throw new NoPermissionException(myID + " has no permission to write at " + wellFormedAddress);
		}
		if ((elements == null) || elements.isEmpty()) {
			LOGGER.trace("Nothing to remove from {} at {}.", propertyListId, wellFormedAddress);
			return;
		}

		boolean removed = false;
		for (final String nextElement:elements) {
			// Don't remove empty elements
			if (nextElement.isEmpty()) {
				continue;
			}
			final String wellEscapedElement = makeWellEscapedElement(propertyListId, nextElement);
			removed = db.remove(wellFormedAddress, propertyListId, wellEscapedElement) || removed;
		}

		if (removed && (propertyListId == PROPERTY_LIST_ID.TYPE)) {
			logStructureUpdate(wellFormedAddress);
		}
	}


	/**
	 * This method turns the element into a well formed address if it is a TYPE or CHILDREN. All
	 * other property-list elements are returned unchanged.
	 * 
	 * @param propertyListId
	 * @param element
	 * @return
	 */
	public final static String makeWellEscapedElement(final PROPERTY_LIST_ID propertyListId, final String element) {
		// TYPE and CHILDREN elements become addresses, e.g. "basic/text/" becomes "/basic/text".
		// Other elements are used as given.
		switch (propertyListId) {
			case CHILDREN:
			case TYPE:
				return makeWellFormedAddress(element);
			default:
				return element;

		}
	}


	@Override
	public final String getValue(final String address, final String readerId)
			throws NodeLockedException, NoPermissionException, NodeNotExistingException {
		final String wellFormedAddress = makeWellFormedAddress(address);

		// Check permission:
		if (!db.nodeExists(wellFormedAddress)) {
			throw new NodeNotExistingException("Node " + wellFormedAddress + " does not exist!");
		}

		if (!isReadableBy(wellFormedAddress, readerId)) {
			throw new NoPermissionException(readerId + " cannot read node at " + wellFormedAddress);
		}

		// No lock check here, so values under another id's lock can still be read.
		return db.getValue(wellFormedAddress);
	}


	@Override
	public final void setValue(final String address, final String writerId, final String value)
			throws NodeLockedException, NoPermissionException, NodeNotExistingException {
		// Check permission:
		final String wellFormedAddress = makeWellFormedAddress(address);

		if (!db.nodeExists(wellFormedAddress)) {
			throw new NodeNotExistingException("Node " + wellFormedAddress + " does not exist!");
		}

		if (!isWritableBy(wellFormedAddress, SYSTEM_USER_ID, writerId)) {
			throw new NoPermissionException(writerId + " cannot write node at " + wellFormedAddress);
		}

		// Blocks if another id holds a lock on the node, its nearest locked child or its nearest
		// locked parent.
		if (!isLockableBy(wellFormedAddress, writerId)) {
			throw new NodeLockedException("Node is locked by another ID than " + writerId);
		}

		db.setValue(wellFormedAddress, value);

		newDataUpdateNotification(wellFormedAddress);
	}


	@Override
	public final boolean isLocked(final String address, final String myId)
			throws NoPermissionException, NodeNotExistingException {
		final String wellFormedAddress = makeWellFormedAddress(address);

		if (!db.nodeExists(wellFormedAddress)) {
			throw new NodeNotExistingException("Node " + wellFormedAddress + " does not exist!");
		}
		boolean result = false;
		synchronized (currentLocks) {
			// Only an exact lock at this address counts; locks on ancestors do not. A missing node
			// throws instead of returning false.
			if (currentLocks.containsKey(wellFormedAddress)) {
				result = currentLocks.get(wellFormedAddress).equals(myId);
			}
		}
		return result;
	}

	public enum ACCESS_MODIFIER {
		R,
		W,
		RW,
		RorW
	}

	private enum OPERATION {
		ADD,
		REMOVE
	}

	private enum PARAMETER_TYPE {
		STRING,
		LIST
	}

	public enum PROPERTY_LIST_ID {
		READER,
		WRITER,
		SUBSCRIBER,
		TYPE,
		CHILDREN
	}

	public enum PROPERTY_LIST_SERIALIZATION {
		READER,
		WRITER,
		ACCESS,
		SUBSCRIBER,
		TYPE,
		FULLADDRESS
	}


	/**
	 * This method adds or removes the given item or list of items to/ from the given property-list
	 * (reader, writer, type or subscriber) on every node of the subtree.
	 * 
	 * @param operation
	 * @param parameterType
	 *            Whether element is a String or a List of Strings.
	 * @param rootAddress
	 * @param myID
	 * @param propertyListId
	 * @param element
	 * @throws NodeLockedException
	 * @throws NodeNotExistingException
	 */
	private void modifyPropertyOnSubtree(final OPERATION operation, final PARAMETER_TYPE parameterType,
			final String rootAddress, final String myID, final PROPERTY_LIST_ID propertyListId, final Object element)
					throws NodeNotExistingException, NodeLockedException {
		final String wellFormedAddress = makeWellFormedAddress(rootAddress);

		// Is the rootAddress existing?
		if (!db.nodeExists(wellFormedAddress)) {
			throw new NodeNotExistingException("Node " + wellFormedAddress + " does not exist!");
		}

		// Is the tree-root lockable?
		if (!isLockableBy(wellFormedAddress, myID)) {
			// A conflicting lock fails early, before any property is touched.
			throw new NodeLockedException(wellFormedAddress);
		}

		// Lock for other operations done by other KORs:
		try {
			// The whole subtree stays locked while its properties change. For the system id or the
			// local root, lockSubtree stores no lock.
			lockSubtree(wellFormedAddress, myID);
		} catch (final Exception e1) {
			LOGGER.warn("Couldn't lock subtree at '{}' with ID '{}': {}", wellFormedAddress, myID, e1.getMessage());
			throw new NodeLockedException(wellFormedAddress);
		}

		// Add/ change permission for every child:
		final List<String> allSubtreeNodeAddresses = db.getAllChildAddresses(wellFormedAddress);
		// The root of the subtree is handled together with its descendants. Nodes where myID has
		// no permission are skipped without error.
		allSubtreeNodeAddresses.add(wellFormedAddress);
		for (final String nextAddress:allSubtreeNodeAddresses) {
			try {
				// Just add or remove the property:
				if (operation == OPERATION.ADD) {
					if (parameterType == PARAMETER_TYPE.STRING) {
						// The unchecked casts rely on parameterType matching the actual type of
						// element.
						add(nextAddress, myID, propertyListId, (String) element);
					} else {
						add(nextAddress, myID, propertyListId, (List<String>) element);
					}
				} else if (operation == OPERATION.REMOVE) {
					if (parameterType == PARAMETER_TYPE.STRING) {
						remove(nextAddress, myID, propertyListId, (String) element);
					} else {
						remove(nextAddress, myID, propertyListId, (List<String>) element);
					}
				}
			} catch (final NoPermissionException e) {
				// Without permission for editing the permission, don't edit it at all.
				LOGGER.trace("No permission at {} for recursive adding.", nextAddress);
			} catch (final NodeNotExistingException e) {
				LOGGER.error("Child at {} missing?!", nextAddress);
			}
		}

		try {
			// Unlock failures are only logged; the changes already made stay.
			unlockSubtree(wellFormedAddress, myID);
		} catch (final ParentLockedException e) {
			LOGGER.debug("Couldn't unlock subtree at '{}' with ID '{}': {}", wellFormedAddress, myID, e.getMessage());
		} catch (final NoPermissionException e) {
			LOGGER.debug("Couldn't unlock subtree at '{}' with ID '{}': {}", wellFormedAddress, myID, e.getMessage());
		}
	}


	@Override
	public final void addReaderToSubtree(final String rootAddress, final String myID, final String readerID)
			throws NodeNotExistingException, NodeLockedException {
		modifyPropertyOnSubtree(OPERATION.ADD, PARAMETER_TYPE.STRING, rootAddress, myID, PROPERTY_LIST_ID.READER,
				readerID);
	}


	@Override
	public final void addReaderToSubtree(final String rootAddress, final String myID, final List<String> readerIDs)
			throws NodeNotExistingException, NodeLockedException {
		modifyPropertyOnSubtree(OPERATION.ADD, PARAMETER_TYPE.LIST, rootAddress, myID, PROPERTY_LIST_ID.READER,
				readerIDs);
	}


	@Override
	public final void addWriterToSubtree(final String rootAddress, final String myID, final String writerID)
			throws NodeNotExistingException, NodeLockedException {
		modifyPropertyOnSubtree(OPERATION.ADD, PARAMETER_TYPE.STRING, rootAddress, myID, PROPERTY_LIST_ID.WRITER,
				writerID);
	}


	@Override
	public final void addWriterToSubtree(final String rootAddress, final String myID, final List<String> writerIDs)
			throws NodeNotExistingException, NodeLockedException {
		modifyPropertyOnSubtree(OPERATION.ADD, PARAMETER_TYPE.LIST, rootAddress, myID, PROPERTY_LIST_ID.WRITER,
				writerIDs);
	}


	@Override
	public final void removeReaderFromSubtree(final String rootAddress, final String myID, final String readerID)
			throws NodeNotExistingException, NodeLockedException {
		modifyPropertyOnSubtree(OPERATION.REMOVE, PARAMETER_TYPE.STRING, rootAddress, myID, PROPERTY_LIST_ID.READER,
				readerID);
	}


	@Override
	public final void removeReaderFromSubtree(final String rootAddress, final String myID, final List<String> readerIDs)
			throws NodeNotExistingException, NodeLockedException {
		modifyPropertyOnSubtree(OPERATION.REMOVE, PARAMETER_TYPE.LIST, rootAddress, myID, PROPERTY_LIST_ID.READER,
				readerIDs);
	}


	@Override
	public final void removeWriterFromSubtree(final String rootAddress, final String myID, final String writerID)
			throws NodeNotExistingException, NodeLockedException {
		modifyPropertyOnSubtree(OPERATION.REMOVE, PARAMETER_TYPE.STRING, rootAddress, myID, PROPERTY_LIST_ID.WRITER,
				writerID);
	}


	@Override
	public final void removeWriterFromSubtree(final String rootAddress, final String myID, final List<String> writerIDs)
			throws NodeNotExistingException, NodeLockedException {
		modifyPropertyOnSubtree(OPERATION.REMOVE, PARAMETER_TYPE.LIST, rootAddress, myID, PROPERTY_LIST_ID.WRITER,
				writerIDs);
	}


	@Override
	public final void removeSubscriberFromSubtree(final String rootAddress, final String myID,
			final String subscriberID) throws NodeNotExistingException, NodeLockedException {
		modifyPropertyOnSubtree(OPERATION.REMOVE, PARAMETER_TYPE.STRING, rootAddress, myID,
				PROPERTY_LIST_ID.SUBSCRIBER, subscriberID);
	}


	@Override
	public final void removeSubscriberFromSubtree(final String rootAddress, final String myID,
			final List<String> subscriberIDs) throws NodeNotExistingException, NodeLockedException {
		modifyPropertyOnSubtree(OPERATION.REMOVE, PARAMETER_TYPE.LIST, rootAddress, myID,
				PROPERTY_LIST_ID.SUBSCRIBER, subscriberIDs);
	}


	/**
	 * Shuts down the lock control and the database of the node tree.
	 */
	@Override
	public final void shutdown() {
		if (lctrl != null) {
			lctrl.shutdown();
		}

		LOGGER.debug("Shutting down database...");
		if (db != null) {
			db.shutdown();
		}
	}


	@Override
	public String getCurrentLockOverview() {
		final StringBuilder result = new StringBuilder();
		for (final String address:currentLocks.keySet()) {
			result.append(address);
			result.append(" locked by ");
			result.append(currentLocks.get(address));
			result.append(System.getProperty("line.separator"));
		}
		return result.toString();
	}
}
