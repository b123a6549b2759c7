package org.ellenix.messaging;

import java.util.Map;
import java.util.UUID;

import org.ellenix.messagehandler.MessageHandler;
import org.ellenix.transport.TransportAddress;

/**
 * Base of every message. The envelope fields are written and read by {@link MessageHandler}; each
 * type adds its own fields through {@link #getTypeSpecificContentAsXML()} and
 * {@link #finishDeserializationFromHashMap(Map)}. A new message is complete as it is, so the
 * handler can create any type by its no-argument constructor.
 */
public abstract class Message {

	/**
	 * The local agent's id, the source id of every new message.
	 */
	private static String localAgentId;

	private UUID id = UUID.randomUUID();
	private boolean error;
	private String errorMessage;
	private byte errorCodeMajor;
	private byte errorCodeMinor;
	private boolean response;
	private String sourceId = localAgentId;
	private String destinationId;
	private TransportAddress destinationAddress;
	private TransportAddress sourceAddress;
	private String accessId;
	/**
	 * Epoch milliseconds after which the message is dropped; 0 means not set.
	 */
	private Long expirationTime = 0L;
	private String groupId;

	public static void setLocalAgentId(final String agentId) {
		localAgentId = agentId;
	}

	public final UUID getId() {
		return id;
	}

	/**
	 * Sets the id from its text form. Text that is no UUID leaves the id as it is.
	 */
	public final void setId(final String uuid) {
		try {
			this.id = UUID.fromString(uuid.trim());
		} catch (IllegalArgumentException e) {
			// malformed id from the wire: keep the current one
		}
	}

	public final void setId(final UUID uuid) {
		this.id = uuid;
	}

	public final boolean isError() {
		return error;
	}

	public final void setError(final boolean error) {
		this.error = error;
	}

	public final String getErrorMessage() {
		return errorMessage;
	}

	public final void setErrorMessage(final String errorMessage) {
		this.errorMessage = errorMessage;
	}

	public final byte getErrorCodeMajor() {
		return errorCodeMajor;
	}

	public final void setErrorCodeMajor(final byte code) {
		this.errorCodeMajor = code;
	}

	public final byte getErrorCodeMinor() {
		return errorCodeMinor;
	}

	public final void setErrorCodeMinor(final byte code) {
		this.errorCodeMinor = code;
	}

	public final boolean isResponse() {
		return response;
	}

	public final void setResponse(final boolean response) {
		this.response = response;
	}

	public final String getSourceId() {
		return sourceId;
	}

	public final void setSourceId(final String sourceId) {
		this.sourceId = sourceId;
	}

	public final String getDestinationId() {
		return destinationId;
	}

	public final void setDestinationId(final String destinationId) {
		this.destinationId = destinationId;
	}

	public final TransportAddress getDestinationAddress() {
		return destinationAddress;
	}

	public final void setDestinationAddress(final TransportAddress address) {
		this.destinationAddress = address;
	}

	public final TransportAddress getSourceAddress() {
		return sourceAddress;
	}

	public final void setSourceAddress(final TransportAddress address) {
		this.sourceAddress = address;
	}

	public final String getAccessId() {
		return accessId;
	}

	public final void setAccessId(final String accessId) {
		this.accessId = accessId;
	}

	public final Long getExpirationTime() {
		return expirationTime;
	}

	public final void setExpirationTime(final long expirationTime) {
		this.expirationTime = expirationTime;
	}

	public final String getGroupId() {
		return groupId;
	}

	public final void setGroupId(final String groupId) {
		this.groupId = groupId;
	}

	/**
	 * The wire form of this message.
	 *
	 * @return the bytes that {@link MessageHandler#deserializeFromByteArray(byte[])} reads back
	 */
	public byte[] getSerialized() {
		return MessageHandler.serializeToByteArray(this);
	}

	/**
	 * The type's own fields, each as a text-only element.
	 *
	 * @return the XML of the type's fields
	 */
	public abstract String getTypeSpecificContentAsXML();

	/**
	 * Sets the type's own fields from the elements the handler did not know.
	 *
	 * @param map
	 *            element name to text
	 */
	public abstract void finishDeserializationFromHashMap(Map<String, String> map);
}
