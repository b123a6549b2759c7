package org.ellenix.kor;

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
import org.ellenix.messaging.types.KnowledgeChangeNotification;

/**
 * The public API of the KnowledgeObjectRegister (KOR). It contains methods for all aspects needed to handle a (subtree of a)
 * KOR, like managing nodes, retrieving values, reading, writing, subscribing, etc. Apart from housekeeping methods like shutdown(), all methods
 * are aimed at using (part of) the KOR.
 */
public interface IKnowledgeObjectRegister {

    int numberOfNodes();

    String getStructureUpdateXMLSinceID(long sinceVersionNr);

    String getStructureUpdateXML();

    long getStructureVersionID();

    // external entities can poll knowledge change notifications if there is no notification receiver
    KnowledgeChangeNotification pollNotification();

    /*
     * Locks the subtree of address for the extended edit method
     */
    void lockSubtree(String address, String lockingEntity) throws NodeLockedException, NoPermissionException,
            NodeNotExistingException, ChildLockedException, ParentLockedException;

    /*
     * Extended method that includes timeout values and yields until the lock can be set
     */
    void lockSubtreeBlocking(String address, String lockingEntity, long timeout) throws NoPermissionException, NodeNotExistingException,
            ChildLockedException, ParentLockedException, NodeLockedException;

    /*
     * Unlocks the subtree of address previously locked with the extended edit method, notifying subscribers of changes
     */
    void unlockSubtree(String address, String lockingEntity) throws ParentLockedException, NoPermissionException,
            NodeNotExistingException;

    /*
     * Returns the (locked) technical integer hash of the node address. Only valid for as long as the lock is retained
     */
    int getSubtreeHash(String address) throws NodeNotExistingException;

    /**
     * Reports an existing node with NodeAlreadyExistingException and a missing parent with
     * ParentNotExistingException instead of creating either.
     */
    void addNode(String address, String type, String addingEntity) throws NoPermissionException, NodeLockedException,
            NodeAlreadyExistingException, ParentNotExistingException;

    /**
     * Same contract as the single-type form, taking the types as a list.
     */
    void addNode(String address, List<String> types, String addingEntity) throws NoPermissionException, NodeLockedException,
            NodeAlreadyExistingException, ParentNotExistingException;

    /**
     * Besides NodeLockedException this declares ChildLockedException and ParentLockedException, so
     * callers must handle a refusal caused by a lock on a node other than the one at address.
     */
    void removeSubtree(String address, String removingEntity) throws NoPermissionException, NodeLockedException, ChildLockedException,
            NodeNotExistingException, ParentLockedException;

    /**
     * Unlike addNode, adding from serialized input can also fail with RequiredDataMissingException
     * or NodeNotExistingException.
     */
    void addSubtreeFromSerialized(String parentAddress, String addingEntity, String serializedSubtree) throws NoPermissionException,
            NodeLockedException, RequiredDataMissingException, ParentNotExistingException, NodeNotExistingException,
            ChildLockedException, ParentLockedException;

    /**
     * Declares the same exceptions as addSubtreeFromSerialized, so callers can handle both the
     * same way.
     */
    void addRemoteKORUpdateFromSerialized(String parentAddress, String addingEntity, final String serializedUpdate)
            throws NoPermissionException, NodeLockedException, RequiredDataMissingException, ParentNotExistingException,
            NodeNotExistingException, ChildLockedException, ParentLockedException;

    /**
     * Adds ModelNotFoundException to the serialized variant's exceptions, thrown when modelID
     * cannot be resolved.
     */
    void addSubtreeFromModelID(String address, String modelID, String addingEntity) throws NoPermissionException,
            NodeLockedException, RequiredDataMissingException, ParentNotExistingException, ModelNotFoundException, NodeNotExistingException,
            ChildLockedException, ParentLockedException;

    // returns types after resolving symlinks
    List<String> getTypes(String address, String readingEntity) throws NodeNotExistingException, NodeLockedException, NoPermissionException;

    // returns accessible subtree address children of the node at address with type
    List<String> getAccessibleAddressesOfType(String address, String readingEntity, String type);

    /**
     * Overloads taking a List act on several types, readers, writers or subscribers in one call;
     * the single-String forms name one.
     */
    void addType(String address, String addingEntity, String type) throws NodeNotExistingException, NodeLockedException, NoPermissionException;

    void addType(String address, String addingEntity, List<String> types) throws NodeNotExistingException, NodeLockedException,
            NoPermissionException;

    /**
     * readingEntity is the one asking; reader is the one whose read access is checked.
     */
    boolean isReadableBy(String address, String readingEntity, String reader) throws NodeNotExistingException, NodeLockedException,
            NoPermissionException;

    List<String> getReaders(String address, String readingEntity) throws NodeNotExistingException, NodeLockedException, NoPermissionException;

    void addReader(String address, String addingEntity, String reader) throws NodeNotExistingException, NodeLockedException,
            NoPermissionException;

    void addReader(String address, String addingEntity, List<String> readers) throws NodeNotExistingException, NodeLockedException,
            NoPermissionException;

    void removeReader(String address, String removingEntity, String reader) throws NodeNotExistingException, NodeLockedException,
            NoPermissionException;

    void removeReader(String address, String removingEntity, List<String> readers) throws NodeNotExistingException, NodeLockedException,
            NoPermissionException;

    /**
     * readingEntity is the one asking; writer is the one whose write access is checked.
     */
    boolean isWritableBy(String address, String readingEntity, String writer) throws NodeNotExistingException, NodeLockedException,
            NoPermissionException;

    List<String> getWriters(String address, String readingEntity) throws NodeNotExistingException, NodeLockedException, NoPermissionException;

    void addWriter(String address, String addingEntity, String writer) throws NodeNotExistingException, NodeLockedException,
            NoPermissionException;

    void addWriter(String address, String addingEntity, List<String> writers) throws NodeNotExistingException, NodeLockedException,
            NoPermissionException;

    void removeWriter(String address, String removingEntity, String writer) throws NodeNotExistingException, NodeLockedException,
            NoPermissionException;

    void removeWriter(String address, String removingEntity, List<String> writers) throws NodeNotExistingException, NodeLockedException,
            NoPermissionException;

    /**
     * readingEntity is the one asking; subscriber is the one whose subscription is checked.
     */
    boolean isSubscribedBy(String address, String readingEntity, String subscriber) throws NodeNotExistingException, NodeLockedException,
            NoPermissionException;

    List<String> getSubscribers(String address, String readingEntity) throws NodeNotExistingException, NodeLockedException,
            NoPermissionException;

    void addSubscriber(String address, String addingEntity, String subscriber) throws NodeNotExistingException, NodeLockedException,
            NoPermissionException;

    void addSubscriber(String address, String addingEntity, List<String> subscribers) throws NodeNotExistingException, NodeLockedException,
            NoPermissionException;

    /**
     * Declares ParentSubscribedException on top of the usual read and write exceptions, so removal
     * here can be refused because of an ancestor.
     */
    void removeSubscriber(String address, String removingEntity, String subscriber) throws NodeNotExistingException, NodeLockedException,
            NoPermissionException, ParentSubscribedException;

    void removeSubscriber(String address, String removingEntity, List<String> subscribers) throws NodeNotExistingException,
            NodeLockedException, NoPermissionException, ParentSubscribedException;

    /**
     * The subtree variants declare no NoPermissionException, unlike the single-node add and remove
     * methods, so callers only handle missing or locked nodes.
     */
    void addReaderToSubtree(String address, String addingEntity, String reader) throws NodeNotExistingException, NodeLockedException;

    void addReaderToSubtree(String address, String addingEntity, List<String> readers) throws NodeNotExistingException, NodeLockedException;

    void addWriterToSubtree(String address, String addingEntity, String writer) throws NodeNotExistingException, NodeLockedException;

    void addWriterToSubtree(String address, String addingEntity, List<String> writers) throws NodeNotExistingException, NodeLockedException;

    void removeReaderFromSubtree(String address, String removingEntity, String reader) throws NodeNotExistingException, NodeLockedException;

    void removeReaderFromSubtree(String address, String removingEntity, List<String> readers) throws NodeNotExistingException,
            NodeLockedException;

    void removeWriterFromSubtree(String address, String removingEntity, String writer) throws NodeNotExistingException, NodeLockedException;

    void removeWriterFromSubtree(String address, String removingEntity, List<String> writers) throws NodeNotExistingException,
            NodeLockedException;

    void removeSubscriberFromSubtree(String address, String removingEntity, String subscriber) throws NodeNotExistingException,
            NodeLockedException;

    void removeSubscriberFromSubtree(String address, String removingEntity, List<String> subscribers) throws NodeNotExistingException,
            NodeLockedException;

    /**
     * Declares the same three exceptions as get, in a different order; callers of either must
     * handle all three.
     */
    String getValue(String address, String readingEntity) throws NodeNotExistingException, NodeLockedException, NoPermissionException;

    String get(String address, String readingEntity) throws NoPermissionException, NodeLockedException, NodeNotExistingException;

    // returns null or an available address for a sub node of the node at address
    String getAvailableSubAddress(String address);

    String getPrettyPrint(String address, String readingEntity) throws NodeNotExistingException, NodeLockedException, NoPermissionException;

    /**
     * Declares NodeLockedException, so a write can be refused while the node is held through
     * lockSubtree.
     */
    void setValue(String address, String writingEntity, String value) throws NodeNotExistingException, NodeLockedException,
            NoPermissionException;

    /**
     * Declares no NodeLockedException, so a caller can query lock state without that exception
     * being part of the contract.
     */
    boolean isLocked(String address, String readingEntity) throws NodeNotExistingException, NoPermissionException;

    // if this entity wants to receive data updates in form of notifications, return its identifier
    String getNextDataUpdateNotificationReceiver();

    // external entities can poll knowledge change notifications if there is no notification receiver
    KnowledgeChangeNotification pollNotificationsForSubscriberID(String subscriberID);

    /**
     * The only housekeeping method here; the others read or change the register.
     */
    void shutdown();

    String getCurrentLockOverview();
}
