package org.ellenix.kor;

import ch.qos.logback.classic.Level;

import java.util.EnumSet;
import java.util.LinkedList;
import java.util.List;

import org.ellenix.exceptions.ChildLockedException;
import org.ellenix.exceptions.ModelNotFoundException;
import org.ellenix.exceptions.NoPermissionException;
import org.ellenix.exceptions.NodeAlreadyExistingException;
import org.ellenix.exceptions.NodeLockedException;
import org.ellenix.exceptions.NodeNotExistingException;
import org.ellenix.exceptions.ParentLockedException;
import org.ellenix.exceptions.ParentNotExistingException;
import org.ellenix.exceptions.ParentSubscribedException;
import org.ellenix.exceptions.RequiredDataMissingException;
import org.ellenix.kor.modelrepository.ModelRepository;
import org.ellenix.kor.nodetree.INodeTree;
import org.ellenix.kor.nodetree.NodeTree;
import org.ellenix.messaging.types.KnowledgeChangeNotification;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 
 * The KnowledgeObjectRegister (KOR) implements the accessmechanisms for
 * distributed knowledge in the ELLENIX architecture.
 * 
 * 
 * 
 */
public class KnowledgeObjectRegister implements IKnowledgeObjectRegister {

	/**
	 * The logger for this class.
	 */
	private static final Logger LOGGER = LoggerFactory
			.getLogger(KnowledgeObjectRegister.class);

	/**
	 * The NodeTree managed by this KOR.
	 */
	private final INodeTree myNodeTree;

	/**
	 * Root node type.
	 */
	public static final String KNOWLEDGE_ROOT_TYPE = "/system/knowledgeRoot";

	/**
	 * Remote root node type.
	 */
	public static final String REMOTE_KNOWLEDGE_ROOT_TYPE = "/system/remoteKnowledgeRoot";

	
	/**
	 * Well-formed form of the root name. createStructureUpdateXML passes it as the root when
	 * serializing changed nodes, and strips it from the front of deleted addresses.
	 */
	private final String localKnowledgeRoot;
	
	/**
	 * Root name exactly as given. It names the tree and is passed as the root argument when get
	 * serializes nodes.
	 */
	private final String myRootNodeName;
	/**
	 * Constructor that directly creates the correct nodetree root.
	 * 
	 * @param rootNodeName The name of the root node.
	 */
	public KnowledgeObjectRegister(final String rootNodeName) {
		myRootNodeName = rootNodeName;
		localKnowledgeRoot = NodeTree.makeWellFormedAddress(myRootNodeName);
		
		// The tree receives the raw name, while localKnowledgeRoot holds the normalized one, so
		// both forms stay available.
		myNodeTree = new NodeTree(myRootNodeName);
		
	}

	@Override
	public final int numberOfNodes() {
		return myNodeTree.numberOfNodes();
	}

	@Override
	public final String getStructureUpdateXMLSinceID(final long sinceVersionNr) {

		// A caller can pass a value taken earlier from getStructureVersionID, which reads the
		// tree's structure update count, to receive only later changes.
		return createStructureUpdateXML(myNodeTree
				.getStructureUpdateAddressesSinceCount(sinceVersionNr));

	}

	@Override
	public final String getStructureUpdateXML() {
		return createStructureUpdateXML(myNodeTree
				.getCurrentStructureUpdateAddresses());
	}

	/**
	 * Helper function that creates the real structureUpdate message from the
	 * addresslist.
	 * 
	 * @param changedAddressList
	 *            The list of changed addresses.
	 * @return The structure update XML to be send as answer.
	 */
	private String createStructureUpdateXML(
			final List<String> changedAddressList) {
		// A null address list gives a null result rather than an empty node set, so callers must
		// handle null.
		if (changedAddressList == null) {
			return null;
		}

		StringBuffer updateXML = new StringBuffer();
		// Records addresses that have already produced a delete element, so an address listed
		// twice yields one delete entry.
		LinkedList<String> deletedNodes = new LinkedList<String>();
		// Opens the wrapper element <serializedNodeSet type="/system/nodeGroup" reader="*">, and
		// every changed node is appended inside it.
		updateXML.append("<");
		updateXML.append("serializedNodeSet");
		updateXML.append(" type=\"");
		updateXML.append("/system/nodeGroup");
		updateXML.append("\" reader=\"*\">");

		LOGGER.trace(
				"The following addresses changed and will be added to the update: {}",
				changedAddressList);
		for (String nextAddress : changedAddressList) {
			try {
				// Each node that still exists is serialized as reader "system", without its value,
				// with type, reader, writer and full-address properties, relative to
				// localKnowledgeRoot and with indentation degree -1.
				updateXML
						.append(myNodeTree
								.serializeSubtree(
										nextAddress,
										"system",
										INodeTree.SERIALIZATION_DEGREE.NODE_WITHOUT_VALUE,
										EnumSet.of(
												NodeTree.PROPERTY_LIST_SERIALIZATION.TYPE,
												NodeTree.PROPERTY_LIST_SERIALIZATION.READER,
												NodeTree.PROPERTY_LIST_SERIALIZATION.WRITER,
												NodeTree.PROPERTY_LIST_SERIALIZATION.FULLADDRESS),
										localKnowledgeRoot, -1
										));

			} catch (NodeNotExistingException e) {

				/*
				 * found a non-existing node (deleted). Send proper
				 * delete-message. But only if it was not already deleted
				 * earlier.
				 */
				if (!deletedNodes.contains(nextAddress)) {
					deletedNodes.add(nextAddress);

					// The node name is the text after the last slash, so "/foo/a/b" gives "b".
					String nodeName = nextAddress.substring(nextAddress
							.lastIndexOf("/") + 1);

					String fullAddress = null;

					// Addresses under the local root lose that prefix. If localKnowledgeRoot were
					// "/foo", then "/foo/a/b" would become "/a/b"; any other address is kept
					// whole.
					if (nextAddress.startsWith(localKnowledgeRoot)) {
						fullAddress = nextAddress.substring(localKnowledgeRoot
								.length());
					} else {
						fullAddress = nextAddress;
					}

					// The attribute is "fullAddress", as NodeTree reads it.
					updateXML.append("<");
					updateXML.append(nodeName);
					updateXML.append(" fullAddress=\"");
					updateXML.append(fullAddress);
					// The delete entry for the example is <b fullAddress="/a/b"
					// delete="delete"></b>.
					updateXML.append("\" delete=\"");
					updateXML.append("delete");
					updateXML.append("\"");
					updateXML.append("></");
					updateXML.append(nodeName);
					updateXML.append(">");
				}

			} catch (Exception e) {
				// Any other failure is logged and only this address is skipped; the message is
				// still built from the remaining addresses.
				LOGGER.error("Unexpected exception when accessing node data at {}: {}", nextAddress,e.getMessage(),e);
				
				
			}
		}
		// The wrapper is always closed, so an empty list yields just the opening and closing tags.
		updateXML.append("</");
		updateXML.append("serializedNodeSet");
		updateXML.append(">");

		LOGGER.trace("The update message: {}.", updateXML.toString());

		return updateXML.toString();
	}

	@Override
	public final long getStructureVersionID() {
		return myNodeTree.getStructureUpdateCount();
	}

	@Override
	public final KnowledgeChangeNotification pollNotification() {

		// A null receiver means nothing is pending, and the method then returns null. Otherwise
		// the pending changed addresses of that one receiver are taken from the tree and packed
		// into a single notification addressed to it.
		String nextReceiver = myNodeTree.getNextDataUpdateNotificationReceiver();
		if (nextReceiver!=null) {

			KnowledgeChangeNotification myKCN = new KnowledgeChangeNotification();
			myKCN.setDestinationId(nextReceiver);
			myKCN.setChangedAddress(myNodeTree
					.pollNotificationsForSubscriberId(nextReceiver));
			return myKCN;
		}

		return null;
	}

	@Override
	public final void lockSubtree(final String address, final String lockerID)
			throws NodeLockedException, NoPermissionException,
			NodeNotExistingException, ChildLockedException,
			ParentLockedException {
		myNodeTree.lockSubtree(address, lockerID);

	}

	@Override
	public final void unlockSubtree(final String address, final String lockerID)
			throws ParentLockedException, NoPermissionException,
			NodeNotExistingException {
		myNodeTree.unlockSubtree(address, lockerID);

	}

	@Override
	public final int getSubtreeHash(final String address)
			throws NodeNotExistingException {
		return myNodeTree.getSubtreeHash(address);

	}

	@Override
	public final void addNode(final String address, final String type,
			final String creatorID) throws NodeLockedException,
			NoPermissionException, NodeAlreadyExistingException,
			ParentNotExistingException {

		myNodeTree.addNode(address, type, creatorID);

	}

	@Override
	public final void addNode(final String address, final List<String> types,
			final String creatorID) throws NodeLockedException,
			NoPermissionException, NodeAlreadyExistingException,
			ParentNotExistingException {

		myNodeTree.addNode(address, types, creatorID);

	}

	@Override
	public final void removeSubtree(final String address, final String removerID)
			throws NodeLockedException, ChildLockedException,
			NoPermissionException, NodeNotExistingException,
			ParentLockedException {
		myNodeTree.removeSubtree(address, removerID);

	}

	@Override
	public final void addSubtreeFromSerialized(final String parentAddress,
			final String creatorID, final String serializedSubtree)
			throws ParentNotExistingException, NodeLockedException,
			NoPermissionException, RequiredDataMissingException,
			NodeNotExistingException, ChildLockedException,
			ParentLockedException {
		// Local additions pass true as the last argument, while addRemoteKORUpdateFromSerialized
		// passes false; the tree decides what the flag means.
		myNodeTree.addSubtreeFromSerialized(parentAddress, creatorID,
				serializedSubtree, true);
	}

	@Override
	public final void addRemoteKORUpdateFromSerialized(
			final String parentAddress, final String creatorID,
			final String serializedSubtree) throws ParentNotExistingException,
			NodeLockedException, NoPermissionException,
			RequiredDataMissingException, NodeNotExistingException,
			ChildLockedException, ParentLockedException {
		/*
		 * If the update lacks required data, the subtree is removed instead
		 * of being applied.
		 */
		try {
			// If a required-data failure occurs, the whole subtree at parentAddress is removed
			// with the same creator ID. The removal's own exceptions propagate to the caller.
			myNodeTree.addSubtreeFromSerialized(parentAddress, creatorID,
					serializedSubtree, false);

		} catch (RequiredDataMissingException e) {
			LOGGER.warn("Could not apply update. Deleting subtree at {}",
					parentAddress);
			myNodeTree.removeSubtree(parentAddress, creatorID);
		}

	}

	@Override
	public final void addSubtreeFromModelID(final String fullAddress,
			final String modelID, final String creatorID)
			throws ParentNotExistingException, NodeLockedException,
			NoPermissionException, RequiredDataMissingException,
			ModelNotFoundException, ParentLockedException,
			NodeNotExistingException, ChildLockedException {

		// fetch the model from repository
		String model = ModelRepository.getInstance().getModel(modelID);

		// The model text is only checked for containing "<", and an empty or tagless model raises
		// ModelNotFoundException.
		if (!model.contains("<")) {
			throw new ModelNotFoundException("Model " + modelID
					+ " is empty?!");
		}

		String wellFormedAddress = NodeTree.makeWellFormedAddress(fullAddress);

		// The last path segment becomes the element name of the stub that is added.
		String nodeName = wellFormedAddress.substring(wellFormedAddress
				.lastIndexOf("/") + 1);
		LOGGER.trace(
				"Initializing address {} with model {} as {}: {}.",
				fullAddress,
				modelID,
				"<" + nodeName + " type=\"" + modelID + "\"></" + nodeName
						+ ">", model);
		try {
			// Finally add the subtree from the given model definition.
			myNodeTree.addSubtreeFromSerialized(
					wellFormedAddress,
					creatorID,
					"<" + nodeName + " type=\"" + modelID + "\"></" + nodeName
							+ ">", true);
		} catch (RequiredDataMissingException e) {
			// Missing required data leads to removal of the subtree at that same address, matching
			// the remote-update behaviour.
			LOGGER.warn("Deleting subtree at {}", wellFormedAddress);
			myNodeTree.removeSubtree(wellFormedAddress, creatorID);
		}
	}

	@Override
	public final List<String> getTypes(final String address, final String myId)
			throws NodeNotExistingException, NoPermissionException,
			NodeLockedException {

		return myNodeTree.getTypes(address, myId);
	}

	@Override
	public final List<String> getAccessibleAddressesOfType(
			final String treeRootAddress, final String myId, final String type) {
		return myNodeTree.getAccessibleAddressesOfType(treeRootAddress, myId,
				type);
	}

	@Override
	public final void addType(final String address, final String myId,
			final String type) throws NodeNotExistingException,
			NoPermissionException, NodeLockedException {

		myNodeTree.addType(address, myId, type);
	}
	
	@Override
	public final void addType(final String address, final String myId,
			final List<String> types) throws NodeNotExistingException,
			NoPermissionException, NodeLockedException {

		myNodeTree.addType(address, myId, types);
	}

	@Override
	public final boolean isReadableBy(final String address,
			final String myId, final String readerID)
			throws NodeNotExistingException,
			NodeLockedException {

		// Only readerID reaches the tree; myId is not passed, and this method declares no
		// NoPermissionException.
		return myNodeTree.isReadableBy(address, readerID);
	}

	@Override
	public final List<String> getReaders(final String address,
			final String myID) throws NodeNotExistingException,
			NoPermissionException, NodeLockedException {

		return myNodeTree.getReaders(address, myID);
	}

	@Override
	public final void addReader(final String address, final String myID,
			final String readerID) throws NodeNotExistingException,
			NoPermissionException, NodeLockedException {
		myNodeTree.addReader(address, myID, readerID);

	}

	@Override
	public final void addReader(final String address, final String myID,
			final List<String> readerIDs) throws NodeNotExistingException,
			NoPermissionException, NodeLockedException {
		myNodeTree.addReader(address, myID, readerIDs);
	}

	@Override
	public final void removeReader(final String address, final String myID,
			final String readerID) throws NodeNotExistingException,
			NoPermissionException, NodeLockedException {
		myNodeTree.removeReader(address, myID, readerID);

	}

	@Override
	public final void removeReader(final String address, final String myID,
			final List<String> readerIDs) throws NodeNotExistingException,
			NoPermissionException, NodeLockedException {
		myNodeTree.removeReader(address, myID, readerIDs);
	}

	@Override
	public final boolean isWritableBy(final String address,
			final String myID, final String writerID)
			throws NodeNotExistingException, NoPermissionException,
			NodeLockedException {
		return myNodeTree.isWritableBy(address, myID, writerID);

	}

	@Override
	public final List<String> getWriters(final String address,
			final String myID) throws NodeNotExistingException,
			NoPermissionException, NodeLockedException {
		return myNodeTree.getWriters(address, myID);
	}

	@Override
	public final void addWriter(final String address, final String myID,
			final String writerID) throws NodeNotExistingException,
			NoPermissionException, NodeLockedException {
		myNodeTree.addWriter(address, myID, writerID);

	}

	@Override
	public final void addWriter(final String address, final String myID,
			final List<String> writerIDs) throws NodeNotExistingException,
			NoPermissionException, NodeLockedException {
		myNodeTree.addWriter(address, myID, writerIDs);
	}

	@Override
	public final void removeWriter(final String address, final String myID,
			final String writerID) throws NodeNotExistingException,
			NoPermissionException, NodeLockedException {
		myNodeTree.removeWriter(address, myID, writerID);
	}

	@Override
	public final void removeWriter(final String address, final String myID,
			final List<String> writerIDs) throws NodeNotExistingException,
			NoPermissionException, NodeLockedException {
		myNodeTree.removeWriter(address, myID, writerIDs);

	}

	@Override
	public final boolean isSubscribedBy(final String address,
			final String myID, final String subscriberID)
			throws NodeNotExistingException, NoPermissionException,
			NodeLockedException {
		return myNodeTree.isSubscribedBy(address, myID, subscriberID);

	}

	@Override
	public final List<String> getSubscribers(final String address,
			final String myID) throws NodeNotExistingException,
			NoPermissionException, NodeLockedException {
		return myNodeTree.getSubscribers(address, myID);

	}

	@Override
	public final void addSubscriber(final String address, final String myID,
			final String subscriberID) throws NodeNotExistingException,
			NoPermissionException, NodeLockedException {
		myNodeTree.addSubscriber(address, myID, subscriberID);

	}

	@Override
	public final void addSubscriber(final String address, final String myID,
			final List<String> subscriberIDs) throws NodeNotExistingException,
			NoPermissionException, NodeLockedException {
		myNodeTree.addSubscriber(address, myID, subscriberIDs);

	}

	@Override
	public final void removeSubscriber(final String address,
			final String myID, final String subscriberID)
			throws NodeNotExistingException, NoPermissionException,
			NodeLockedException, ParentSubscribedException {
		myNodeTree.removeSubscriber(address, myID, subscriberID);

	}

	@Override
	public final void removeSubscriber(final String address,
			final String myID, final List<String> subscriberIDs)
			throws NodeNotExistingException, NoPermissionException,
			NodeLockedException, ParentSubscribedException {
		myNodeTree.removeSubscriber(address, myID, subscriberIDs);

	}

	@Override
	public final String getValue(final String address, final String readerID)
			throws NodeLockedException, NoPermissionException,
			NodeNotExistingException {

		return myNodeTree.getValue(address, readerID);
	}

	@Override
	public final String get(final String address, final String readerID)
			throws NodeLockedException, NoPermissionException,
			NodeNotExistingException {

		// Uses indentation degree -1, whereas getPrettyPrint passes 0.
		return get(address, readerID, -1);
	}

	/**
	 * Helper method as a shortcut to fetch the data, which allows an custom
	 * indention degree (used by {@link #getPrettyPrint(String, String)}
	 * 
	 * @param address
	 *            see {@link #get(String, String)}
	 * @param readerID
	 *            see {@link #get(String, String)}
	 * @param indentionDegree
	 *            see {@link #getPrettyPrint(String, String)}
	 * @return see {@link #get(String, String)}
	 * @throws NodeLockedException
	 *             see {@link #get(String, String)}
	 * @throws NoPermissionException
	 *             see {@link #get(String, String)}
	 * @throws NodeNotExistingException
	 *             see {@link #get(String, String)}
	 */
	private String get(final String address, final String readerID,
			final int indentionDegree) throws NodeLockedException,
			NoPermissionException, NodeNotExistingException {
		// The parent is everything before the last slash, so "/n_1/value" gives "/n_1". For an
		// address without a slash, lastIndexOf returns -1 and substring would throw.
		String wellFormedAdress = NodeTree.makeWellFormedAddress(address);
		String parent = wellFormedAdress.substring(0,
				wellFormedAdress.lastIndexOf("/"));

		// Type and access properties are always included. The reader, writer and subscriber lists
		// are added only when the root level is exactly DEBUG, so TRACE leaves them out, and the
		// cast requires the slf4j root logger to be a logback logger.
		EnumSet<NodeTree.PROPERTY_LIST_SERIALIZATION> whatToSerialize = EnumSet
				.of(NodeTree.PROPERTY_LIST_SERIALIZATION.TYPE,
						NodeTree.PROPERTY_LIST_SERIALIZATION.ACCESS);

		// Include access lists only when the root logger is set to DEBUG.
		if (((ch.qos.logback.classic.Logger) LoggerFactory
				.getLogger(Logger.ROOT_LOGGER_NAME)).getLevel() == Level.DEBUG) {
			whatToSerialize.add(NodeTree.PROPERTY_LIST_SERIALIZATION.READER);
			whatToSerialize.add(NodeTree.PROPERTY_LIST_SERIALIZATION.WRITER);
			whatToSerialize.add(NodeTree.PROPERTY_LIST_SERIALIZATION.SUBSCRIBER);
		}

		if (wellFormedAdress.endsWith("/value")) {
			return getValue(parent, readerID);
		} else if (wellFormedAdress.endsWith("/*")) {

			return myNodeTree.serializeSubtree(parent, readerID,
					INodeTree.SERIALIZATION_DEGREE.RECURSIVE, whatToSerialize,
					myRootNodeName,indentionDegree);

		} else {
			return myNodeTree.serializeSubtree(address, readerID,
					INodeTree.SERIALIZATION_DEGREE.WITH_CHILDREN, whatToSerialize,
					myRootNodeName,indentionDegree);
		}
	}

	@Override
	public final String getAvailableSubAddress(final String address) {
		/*
		 * The existing subaddress to be checked for
		 */
		String existingSubAddress = address;

		/*
		 * Remove the /* or the /value from the address.
		 */
		if (existingSubAddress.endsWith("/*")) {
			// The suffix is removed so the search starts at the node that the suffix refers to.
			existingSubAddress = existingSubAddress.substring(0,
					existingSubAddress.lastIndexOf("/*"));
		} else if (existingSubAddress.endsWith("/value")) {
			existingSubAddress = existingSubAddress.substring(0,
					existingSubAddress.lastIndexOf("/value"));
		}

		// search for the parent node (or the node itself, if it exists )
		boolean nodeFound = false;
		// The loop climbs one segment at a time, reading as "system". For example, if "/a/b/c" is
		// missing, "/a/b" is tried next, then "/a"; for "/a" lastIndexOf gives 0, which produces
		// "" and ends the loop. A permission failure is treated like a missing node, while a lock
		// stops the search at the current address.
		while ((!nodeFound) && (!existingSubAddress.isEmpty())) {
			try {
				// search for the first existing node
				get(existingSubAddress, "system");
				nodeFound = true;
			} catch (NodeNotExistingException e) {
				LOGGER.debug(
						"Requested node {} does not exist. Checking parent for virtual",
						existingSubAddress);
				// Math.max keeps an address without a slash from giving substring(0, -1); it
				// becomes "" instead.
				existingSubAddress = existingSubAddress.substring(0,
						Math.max(0, existingSubAddress.lastIndexOf("/")));
			} catch (NoPermissionException e) {
				LOGGER.debug(
						"{} has no permissions for node {} does not exist. Checking parent for virtual","system",
						existingSubAddress);
				existingSubAddress = existingSubAddress.substring(0,
						Math.max(0, existingSubAddress.lastIndexOf("/")));
			} catch (NodeLockedException e) {
				/*
				 * the get failed due to a lock. Return this address.
				 */
				return existingSubAddress;
			}
		}
		// Returns the first address that could be read, or "" when no level could be read.
		return existingSubAddress;
	}

	@Override
	public final String getPrettyPrint(final String address, final String myID)
			throws NodeLockedException, NoPermissionException,
			NodeNotExistingException {
		// Same path as get, but with indentation degree 0.
		return get(address, myID, 0);
	}

	@Override
	public final void setValue(final String address, final String writerID,
			final String value) throws NodeLockedException,
			NoPermissionException, NodeNotExistingException {
		myNodeTree.setValue(address, writerID, value);

	}

	@Override
	public final boolean isLocked(final String address, final String myID)
			throws NoPermissionException, NodeNotExistingException {
		return myNodeTree.isLocked(address, myID);
	}

	@Override
	public final String toString() {
		return myNodeTree.toString();
	}

	@Override
	public final void addReaderToSubtree(final String rootAddress,
			final String myID, final String readerID)
			throws NodeNotExistingException, NodeLockedException {
		myNodeTree.addReaderToSubtree(rootAddress, myID, readerID);
	}
	
	@Override
	public final void addReaderToSubtree(final String rootAddress,
			final String myID, final List<String> readerIDs)
			throws NodeNotExistingException, NodeLockedException {
		myNodeTree.addReaderToSubtree(rootAddress, myID, readerIDs);
	}

	@Override
	public final void addWriterToSubtree(final String rootAddress,
			final String myID, final String writerID)
			throws NodeNotExistingException, NodeLockedException {
		myNodeTree.addWriterToSubtree(rootAddress, myID, writerID);

	}
	
	@Override
	public final void addWriterToSubtree(final String rootAddress,
			final String myID, final List<String> writerIDs)
			throws NodeNotExistingException, NodeLockedException {
		myNodeTree.addWriterToSubtree(rootAddress, myID, writerIDs);
	}

	@Override
	public final void removeReaderFromSubtree(final String rootAddress,
			final String myID, final String readerID)
			throws NodeNotExistingException, NodeLockedException {
		myNodeTree.removeReaderFromSubtree(rootAddress, myID, readerID);

	}
	
	@Override
	public final void removeReaderFromSubtree(final String rootAddress,
			final String myID, final List<String> readerIDs)
			throws NodeNotExistingException, NodeLockedException {
		myNodeTree.removeReaderFromSubtree(rootAddress, myID, readerIDs);
	}

	@Override
	public final void removeWriterFromSubtree(final String rootAddress,
			final String myID, final String writerID)
			throws NodeNotExistingException, NodeLockedException {
		myNodeTree.removeWriterFromSubtree(rootAddress, myID, writerID);

	}
	
	@Override
	public final void removeWriterFromSubtree(final String rootAddress,
			final String myID, final List<String> writerIDs)
			throws NodeNotExistingException, NodeLockedException {
		myNodeTree.removeWriterFromSubtree(rootAddress, myID, writerIDs);
	}

	@Override
	public final void removeSubscriberFromSubtree(final String rootAddress,
			final String myID, final String subscriberID)
			throws NodeNotExistingException, NodeLockedException {

		myNodeTree.removeSubscriberFromSubtree(rootAddress, myID, subscriberID);

	}
	
	@Override
	public final void removeSubscriberFromSubtree(final String rootAddress,
			final String myID, final List<String> subscriberIDs)
			throws NodeNotExistingException, NodeLockedException {

		myNodeTree.removeSubscriberFromSubtree(rootAddress, myID, subscriberIDs);

	}

	@Override
	public final String getNextDataUpdateNotificationReceiver() {

		return myNodeTree.getNextDataUpdateNotificationReceiver();
	}

	@Override
	public final KnowledgeChangeNotification pollNotificationsForSubscriberID(
			final String subscriberID) {
		// Unlike pollNotification, this always returns a notification, even when the tree has
		// nothing pending for the subscriber.
		KnowledgeChangeNotification myKCN = new KnowledgeChangeNotification();

		myKCN.setDestinationId(subscriberID);
		myKCN.setChangedAddress(myNodeTree
				.pollNotificationsForSubscriberId(subscriberID));

		return myKCN;
	}

	@Override
	public final void shutdown() {
		
		// Shutdown is passed to the tree only if it exists.
		if (myNodeTree!=null){
			myNodeTree.shutdown();
		}
		
	}

	@Override
	public final String getCurrentLockOverview() {
		return myNodeTree.getCurrentLockOverview();
		
	}

	@Override
	public final void lockSubtreeBlocking(final String address,
			final String lockerId, final long timeout )
			throws NoPermissionException, NodeNotExistingException,
			ChildLockedException, ParentLockedException, NodeLockedException {
		
		// The timeout is passed through unchanged, and its unit is defined by the tree.
		myNodeTree.lockSubtreeBlocking(address, lockerId, timeout);
	}

	

}
