/*
 * Keeps a register of the local agent and its peer agents, and keeps the local knowledge object
 * register (KOR) in step with each peer's KOR structure version. For outgoing traffic,
 * getStructureUpdateMessageFromMsg fills a broadcast message with the local structure changes and
 * advances the local agent's stored version; getAlivePing wraps this in a Ping. For incoming
 * traffic, handleAlivePingMessage checks a ping from a known peer of the same group and passes it
 * to handleKORUpdateMessage. That method compares version ids and either applies the serialized
 * update, ignores it, or asks for a resend through requestKorUpdateSince. Outstanding resend
 * requests are kept per peer in a concurrent map with an expiry time, so the same peer is not
 * asked again within three minutes.
 */
package org.ellenix.kor.clientregister;

import java.io.IOException;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.security.Key;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.ellenix.agenthandler.AgentHandler;
import org.ellenix.core.Core;
import org.ellenix.exceptions.NodeNotExistingException;
import org.ellenix.exceptions.RequiredDataMissingException;
import org.ellenix.kor.IKnowledgeObjectRegister;
import org.ellenix.kor.nodetree.SortedList;
import org.ellenix.messaging.IWorkerDispatcher;
import org.ellenix.messaging.types.AbstractRemoteKORUpdate;
import org.ellenix.messaging.types.KORUpdateRequest;
import org.ellenix.messaging.types.Ping;
import org.ellenix.messaging.types.RemoteKORUpdate;
import org.ellenix.transport.TransportAddress;
import org.ellenix.transport.stream.StreamTransport;
import org.ellenix.utils.NetInterfaces;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AgentRegister extends ClientRegister {
	private static final Logger LOGGER = LoggerFactory
			.getLogger(AgentRegister.class);

	/**
	 * KOR path prefix under which per-agent entries such as korUpdateLog are written, as
	 * /agentRegister/<agentId>/korUpdateLog.
	 */
	public static final String AGENTREGISTER_SUBTREE = "/agentRegister";

	private final String myAgentID;
	/**
	 * Stays null until setMyGroupId is called; handleAlivePingMessage calls equals on it, so it
	 * must be set before pings are handled.
	 */
	private String myGroupId = null;

	private Key mySymKey;
	private final IKnowledgeObjectRegister myKOR;

	/**
	 * When starting, the agent waits for a handshake offer within a short amount of time. Once this is passed, the agent
	 * will send HandshakeOffers with delay REHANDSHAKE_DELAY
	 */
	private boolean waitingForHandshakeOffer = true;
	/**
	 * Read and written only through synchronized accessors, which share the instance monitor with
	 * waitingForHandshakeOffer.
	 */
	private long handshakeOfferTimestamp;

	/** Time in milliseconds before re-sending HandshakeOffers */
	public static final int REHANDSHAKE_DELAY = 3000;

	// AgentIDs for which a KOR update has been requested, for setting a pending request,
	// and the time until which this request stays valid.
	private final Map<String, Long> pendingKORupdateAgentIds;
	/**
	 * Added to the current time in pendingKORupdateAdd to give the expiry instant stored in
	 * pendingKORupdateAgentIds.
	 */
	private static final long PENDING_KOR_UPDATE_VALIDITY_MS = 180000; // 3 minutes
	/**
	 * Baseline for the seconds-since-start column written to korUpdateLog in
	 * handleKORUpdateMessage.
	 */
	private final long initializationTime;

	// Injected dispatcher; if unset, the Core's dispatcher is fetched on demand.
	private IWorkerDispatcher wd;

	public AgentRegister(final String localAgentID,
			final IKnowledgeObjectRegister kor) {
		super("agentRegister", kor);

		myKOR = kor;

		enableTTLtracking();

		myAgentID = localAgentID;
		pendingKORupdateAgentIds = new ConcurrentHashMap<String, Long>();
		initializationTime = System.currentTimeMillis();
		wd = null;

		LOGGER.trace("Initialized agent register for {} in directory {}.",
				getMyId(), AgentRegister.AGENTREGISTER_SUBTREE);
	}

	public void setWorkerDispatcher(final IWorkerDispatcher wd) {
		this.wd = wd;
	}

	@Override
	public final String getMyId() {
		return myAgentID;
	}

	/**
	 * Returns true when the local agent sits directly before otherAgentID in the cyclic sorted
	 * order of plain agent IDs. Example: known IDs a and c, local b: [a,b,c]; for other c the
	 * predecessor index 1 is b, so true; for other a the index wraps to 2 (c), so false.
	 */
	public final boolean amINeighbor(String otherAgentID) {
		if (getMyId().equals(otherAgentID)) {
			LOGGER.debug("amINeighbor of local agent's ID requested, returning false.");
			return false;
		}
		final SortedList<String> sortedNeighbors = new SortedList<String>();
		for (final String nextClientID : getAllClientIDs()) {
			if (!nextClientID.contains("/")) { // agent IDs are never upper-structured, so do not deliver usage stat /numConnected
				sortedNeighbors.add(nextClientID);
			}
		}
		// Both IDs are added if absent, so neither indexOf call below can return -1.
		if (!sortedNeighbors.contains(myAgentID)) {
			sortedNeighbors.add(myAgentID);
		}
		if (!sortedNeighbors.contains(otherAgentID)) {
			sortedNeighbors.add(otherAgentID);
		}

		final int myOrd = sortedNeighbors.indexOf(getMyId());
		final int otherOrd = sortedNeighbors.indexOf(otherAgentID);

		int predecessorOrd = otherOrd - 1;
		// The first element's predecessor is the last element, which closes the ring.
		if (predecessorOrd == -1) {
			predecessorOrd = sortedNeighbors.size() - 1;
		}

		return myOrd == predecessorOrd;
	}

	/**
	 * Because getStructureUpdateMessageFromMsg advances the local version id, each ping carries
	 * the latest structure change. The hash prefix is added so that receivers can tell when this
	 * agent has restarted.
	 */
	public final Ping getAlivePing() {
		final Ping msg = new Ping();
		getStructureUpdateMessageFromMsg(msg);
		msg.setHashPrefix(getHashPrefix(getMyId()));
		return msg;
	}

	/**
	 * Handles AliveMessage and returns true, if acknowledge should be send.
	 *
	 * @param msg the received alive ping
	 * @return true if the ping came from a known agent of the own group
	 */
	public final boolean handleAlivePingMessage(final Ping msg) {
		// Pings from this agent itself or from another group are never acknowledged.
		if (getMyId().equals(msg.getSourceId())
				|| !getMyGroupId().equals(msg.getGroupId())) {
			return false;
		}

		if (this.containsClient(msg.getSourceId())) {

			LOGGER.debug("{}'s ping carried GroupID: {}, mine is {}",
					msg.getSourceId(), msg.getGroupId(), getMyGroupId());

			// A changed hash prefix resets the stored version to 0. The handleKORUpdateMessage
			// call below then sees a gap and asks for everything since 0.
			if (!msg.getHashPrefix().equals(getHashPrefix(msg.getSourceId()))) {
				LOGGER.debug("Agent announced different hash prefix, asuming remote reboot and removing previously synced kor structure");
				setKorVersionId(msg.getSourceId(), 0L);
				setHashPrefix(msg.getSourceId(), msg.getHashPrefix());
			}

			final Integer port = this.getTransportTCPPort(msg.getSourceId());
			// A known peer without a TCP port is removed, together with its KOR subtree, and the
			// ping is not acknowledged. A port of 0 is left untouched, and any other port is
			// written back.
			if (port == null) {
				LOGGER.warn("TCPPort of {} is not available locally, removing the ID from the local register and will request new information. ",
						msg.getSourceId());
				this.removeClient(msg.getSourceId());
				return false;
			} else if (port != 0) {
				this.setTransportTCPPort(msg.getSourceId(), port);
			}
			this.handleKORUpdateMessage(msg);
			// The timer is started with the version stored after this update has been handled.
			AgentHandler.getInstance().startUpdateRequestTimer(
					msg.getSourceId(), getKorVersionId(msg.getSourceId()));
			return true;
		} else {
			return false;
		}
	}

	public final AbstractRemoteKORUpdate getStructureUpdateMessage() {
		return getStructureUpdateMessageFromMsg(new RemoteKORUpdate());
	}

	/**
	 * The old local version is put in the message before setKorVersionId overwrites it, so the
	 * message carries the pair old -> new. Example: stored 5 and KOR structure version 7 give a
	 * message 5 -> 7, and the stored value becomes 7. The message is still built when there is no
	 * new XML.
	 */
	public final AbstractRemoteKORUpdate getStructureUpdateMessageFromMsg(
			AbstractRemoteKORUpdate rKORupd) {
		rKORupd.setSourceId(getMyId());
		rKORupd.setExpectedIdBeforeUpdate(this.getKorVersionId(getMyId()));
		rKORupd.setKORUpdateXML(myKOR.getStructureUpdateXML());
		if (rKORupd.getKORUpdateXML() == null) {
			LOGGER.debug("KOR has no news to diffuse...");
		}
		final long newKorVersionID = myKOR.getStructureVersionID();
		LOGGER.debug("Changing KOR versionID: {} -> {}",
				rKORupd.getExpectedIdBeforeUpdate(), newKorVersionID);
		this.setKorVersionId(getMyId(), newKorVersionID);
		rKORupd.setIdAfterUpdate(newKorVersionID);

		// Setting Transport
		final InetAddress broadcast = this.getTransportIPv4BroadcastAddress(getMyId());
		final InetAddress address = this.getTransportIPv4Address(getMyId());
		Integer port = this.getTransportUDPPort(getMyId());
		// If no UDP port is registered for the local agent, the default port is used for both the
		// broadcast destination and the source address.
		if (port == null) {
			port = StreamTransport.DEFAULT_PORT;
		}
		final TransportAddress ta = new TransportAddress(broadcast, port);
		rKORupd.setDestinationAddress(ta);
		rKORupd.setDestinationId("BROADCAST");
		rKORupd.setSourceAddress(new TransportAddress(address, port));
		rKORupd.setSourceId(myAgentID);

		return rKORupd;
	}

	/**
	 * Builds a resend of all structure changes since the given version without advancing the
	 * stored local version. A negative version is clamped to 0 for the KOR query, while the raw
	 * value is kept as the expected id.
	 */
	public final AbstractRemoteKORUpdate getStructureUpdateMessageSinceID(
			long sinceVersionNr) {
		final long since = (sinceVersionNr < 0) ? 0 : sinceVersionNr;
		final AbstractRemoteKORUpdate rKORupd = new RemoteKORUpdate();
		rKORupd.setSourceId(getMyId());
		rKORupd.setExpectedIdBeforeUpdate(sinceVersionNr);
		rKORupd.setKORUpdateXML(myKOR.getStructureUpdateXMLSinceID(since));

		// should not change anything...
		rKORupd.setIdAfterUpdate(this.getKorVersionId(getMyId()));

		// Setting Transport
		final InetAddress broadcast = this.getTransportIPv4BroadcastAddress(getMyId());
		final InetAddress address = this.getTransportIPv4Address(getMyId());
		Integer port = this.getTransportUDPPort(getMyId());
		if (port == null) {
			port = StreamTransport.DEFAULT_PORT;
		}
		final TransportAddress ta = new TransportAddress(broadcast, port);
		rKORupd.setDestinationAddress(ta);
		rKORupd.setDestinationId("BROADCAST");
		rKORupd.setSourceAddress(new TransportAddress(address, port));
		rKORupd.setSourceId(myAgentID);
		return rKORupd;
	}

	/**
	 * Decision, with a stored version of 4 for the sender. A message 4 -> 6 is applied and the
	 * stored value becomes 6. A message x -> 4 is already known. A message 5 -> 7 shows a gap (5 >
	 * 4), so a resend since 4 is requested. A message 2 -> 3 is older (3 < 4) and is ignored.
	 */
	public final void handleKORUpdateMessage(
			final AbstractRemoteKORUpdate remoteKORupdateMessage) {
		LOGGER.debug("@{}: Handling update received from {} to migrate KOR from {} -> {}",
				getMyId(), remoteKORupdateMessage.getSourceId(),
				remoteKORupdateMessage.getExpectedIdBeforeUpdate(),
				remoteKORupdateMessage.getIdAfterUpdate());

		if (remoteKORupdateMessage.getSourceId().equals(getMyId())) {
			LOGGER.error(
					"Received illegal remote update for local AgentID {}. Ignoring it.",
					remoteKORupdateMessage.getSourceId());
			return;
		}
		long expectedKorVersion = getKorVersionId(remoteKORupdateMessage
				.getSourceId());
		// A negative stored version is treated as 0 for all comparisons below.
		if (expectedKorVersion < 0) {
			expectedKorVersion = 0;
		}

		// This check runs before the gap check, so a message that ends at the stored version is
		// dropped even if its expected id is odd.
		if (remoteKORupdateMessage.getIdAfterUpdate() == expectedKorVersion) {
			// We have already the version information of this update.
			return;
		}

		// Did we miss an update, or is this one older than ours?
		if (remoteKORupdateMessage.getExpectedIdBeforeUpdate() > expectedKorVersion) {
			LOGGER.info(
					"Must have missed a KOR structure update from {} ({}). Requesting since {}.",
					remoteKORupdateMessage.getSourceId(),
					remoteKORupdateMessage.getExpectedIdBeforeUpdate(),
					expectedKorVersion);
			requestKorUpdateSince(remoteKORupdateMessage.getSourceId(),
					expectedKorVersion);
			return;

		} else if (remoteKORupdateMessage.getIdAfterUpdate() < expectedKorVersion) {
			LOGGER.info("Ignoring older KOR update {} as locally on {}.",
					remoteKORupdateMessage.getExpectedIdBeforeUpdate(),
					expectedKorVersion);
			return;
		}

		// The stored version is advanced only after this call succeeds; on any failure it stays
		// put and a resend from the old version is requested.
		try {
			LOGGER.trace("Trying to apply remote KOR update from {}: {}",
					remoteKORupdateMessage.getSourceId(), remoteKORupdateMessage.getKORUpdateXML());
			myKOR.addRemoteKORUpdateFromSerialized(
					remoteKORupdateMessage.getSourceId(), "system",
					remoteKORupdateMessage.getKORUpdateXML());
		} catch (final RequiredDataMissingException e) {
			// Failed due to missing parent for a child, possibly due to an exception
			// during decoding, though not sure...
			// Assumably, we missed someone else's World Update.
			LOGGER.warn(
					"Damaged ?! update message from {}... Re-requesting it...",
					remoteKORupdateMessage.getSourceId());
			// Unlike the general case below, the pending entry is not cleared here, so an
			// unexpired pending request suppresses this resend.
			requestKorUpdateSince(remoteKORupdateMessage.getSourceId(),
					expectedKorVersion);
			return;
		} catch (final Exception e) {
			LOGGER.info(
					"Something went wrong with the update message from {}... {}... Not updating to {} and re-requesting KOR update from version",

					remoteKORupdateMessage.getSourceId(), e.getMessage(),
					remoteKORupdateMessage.getIdAfterUpdate(),

					expectedKorVersion);
			// The pending entry is cleared first, so requestKorUpdateSince always sends a new
			// request in this case.
			pendingKORupdateRemove(remoteKORupdateMessage.getSourceId());
			requestKorUpdateSince(remoteKORupdateMessage.getSourceId(),
					expectedKorVersion);
			return;
		}

		setKorVersionId(remoteKORupdateMessage.getSourceId(),
				remoteKORupdateMessage.getIdAfterUpdate());
		LOGGER.debug("KOR was successfully forwarded to version {} for {}",
				remoteKORupdateMessage.getIdAfterUpdate(),
				remoteKORupdateMessage.getSourceId());
		// The update was applied, so no request is pending anymore.
		pendingKORupdateRemove(remoteKORupdateMessage.getSourceId());

		// Appends a line "\r<seconds>\t<before>\t<after>" to the sender's korUpdateLog. Division
		// binds tighter than +, so the elapsed milliseconds are divided before concatenation;
		// 125400 ms with update 4 -> 6 appends "\r125\t4\t6". A failure is only logged, and the
		// already stored version stays advanced.
		try {
			this.myKOR
					.setValue(
							AgentRegister.AGENTREGISTER_SUBTREE
									+ "/"
									+ remoteKORupdateMessage.getSourceId()
									+ "/korUpdateLog",
							"clientRegister",
							this.myKOR.getValue(
									AgentRegister.AGENTREGISTER_SUBTREE
											+ "/"
											+ remoteKORupdateMessage
													.getSourceId()
											+ "/korUpdateLog", "clientRegister")
									+ "\r"
									+ (System.currentTimeMillis() - initializationTime)
									/ 1000 + "\t"
									+ remoteKORupdateMessage
											.getExpectedIdBeforeUpdate() + "\t"
									+ remoteKORupdateMessage.getIdAfterUpdate());
			LOGGER.debug("Logger update {}-> {} in {}/{}/korUpdateLog.",
					remoteKORupdateMessage.getExpectedIdBeforeUpdate(),
					remoteKORupdateMessage.getIdAfterUpdate(),
					AgentRegister.AGENTREGISTER_SUBTREE,
					remoteKORupdateMessage.getSourceId());
		} catch (final Exception e) {
			LOGGER.error("Could not save the update to the log. {}",
					e.getLocalizedMessage());
			e.printStackTrace();
		}
	}

	/**
	 * Removes the register entry, then the client's KOR subtree under its ID.
	 * NodeNotExistingException is expected when nothing was ever synced from that client.
	 */
	@Override
	public final void removeClient(final String id) {
		super.removeClient(id);
		try {
			myKOR.removeSubtree(id, "clientRegister");
		} catch (final NodeNotExistingException e) {
			LOGGER.debug(
					"No remote knowledge was registered for client {}, no need to remove subtree",
					id);
		} catch (final Exception e) {
			LOGGER.error(
					"Problems while removing Agent {}'s remote KOR structure from the KOR: {}",
					id, e.getMessage());
		}
	}

	/**
	 * Writes the interface's addresses into the local agent's entry; getStructureUpdateMessage
	 * reads the IPv4 broadcast address and the IPv4 address from there. Broadcast and multicast
	 * are set only when the interface provides them, and each address is passed in turn to the
	 * setter for its family.
	 */
	public final void initLocalAgentTransportInfo(NetworkInterface nif) {
		String id = getMyId();

		// Collect the interface's addresses, broadcast and multicast address
		List<InetAddress> addresses = NetInterfaces
				.getInterfaceInetAddresses(nif, false);
		Inet4Address inet4Broadcast = NetInterfaces.getInet4BroadcastAddress(nif);
		Inet6Address inet6Multicast = NetInterfaces.getInet6MulticastAddress(nif);

		if (inet4Broadcast != null) {
			setTransportIPv4BroadcastAddress(id, inet4Broadcast);
		}

		if (inet6Multicast != null) {
			setTransportIPv6MulticastAddress(id, inet6Multicast);
		}

		for (InetAddress address : addresses) {
			if (address instanceof Inet4Address) {
				this.setTransportIPv4Address(id, (Inet4Address) address);
			}
			if (address instanceof Inet6Address) {
				this.setTransportIPv6Address(id, (Inet6Address) address);
			}
		}

	}

	/**
	 * The handshake accessors are synchronized on the instance, so the flag and the timestamp are
	 * read and written under one monitor.
	 */
	public final synchronized boolean isWaitingForHandshakeOffer() {
		return waitingForHandshakeOffer;
	}

	public final synchronized void setWaitingForHandshakeOffer(
			final boolean waiting) {
		this.waitingForHandshakeOffer = waiting;
	}

	public final synchronized void setHandshakeOfferTimestamp(final long time) {
		this.handshakeOfferTimestamp = time;
	}

	public final synchronized long getHandshakeOfferTimestamp() {
		return handshakeOfferTimestamp;
	}

	public final void setMyGroupId(final String id) {
		myGroupId = id;
	}

	public final String getMyGroupId() {
		return myGroupId;
	}

	public final Key getMySymKey() {
		return mySymKey;
	}

	public final void setMySymKey(final Key key) {
		mySymKey = key;
	}

	// KOR update: do not sync again while waiting. Flush the pending
	// request after 3 minutes.
	public boolean pendingKORupdateValid(final String agentId) {

		final Long pendingUntil = pendingKORupdateAgentIds.get(agentId);
		if (pendingUntil != null) {
			if (pendingUntil > System
					.currentTimeMillis()) {
				LOGGER.trace(
						"Already waiting for a KOR update from {}. Not requesting again.",
						agentId);
				return true;
			} else {
				pendingKORupdateAgentIds.remove(agentId);
			}
		}
		return false;
	}

	/**
	 * Sets the agent's expiry to now plus three minutes, replacing any earlier entry.
	 */
	public void pendingKORupdateAdd(final String agentId) {
		pendingKORupdateRemove(agentId);
		pendingKORupdateAgentIds.put(agentId, System.currentTimeMillis()
				+ AgentRegister.PENDING_KOR_UPDATE_VALIDITY_MS);

	}

	private void pendingKORupdateRemove(final String agentId) {
		if (pendingKORupdateAgentIds.containsKey(agentId)) {
			pendingKORupdateAgentIds.remove(agentId);
		}
	}

	/**
	 * Sends a request only when sinceId is non-null and nothing is pending. The agent is marked
	 * pending before sending, so if no dispatcher can be obtained the request is lost and the
	 * marker blocks another try until it expires.
	 */
	private void requestKorUpdateSince(final String agentId, final Long sinceId) {
		if ((sinceId != null) && !pendingKORupdateValid(agentId)) {
			LOGGER.info("Requesting KOR Update since {} from {}.",
					Long.toString(sinceId), agentId);
			pendingKORupdateAdd(agentId);

			final KORUpdateRequest request = new KORUpdateRequest();
			request.setStructureUpdateReference(sinceId);
			request.setDestinationAddress(this.getTransportAddress(agentId));
			request.setDestinationId(agentId);
			request.setSourceId(getMyId());

			// The Core's dispatcher is fetched on the first send without an injected one, and is
			// kept for later calls.
			if (wd == null) {
				LOGGER.warn("Trying to acquire WorkerDispatcher via Core....");
				try {
					wd = Core.getInstance().getWorkerDispatcher();
				} catch (final IOException e) {
					LOGGER.error(
							"IO exception when trying to request a KOR update from {}.",
							agentId);
					e.printStackTrace();
				}
			}

			if (wd != null) {
				wd.send(request);
			}
		}
	}
}
