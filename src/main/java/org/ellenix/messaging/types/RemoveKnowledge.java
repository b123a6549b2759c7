package org.ellenix.messaging.types;

import java.util.Map;

import org.apache.commons.lang3.StringEscapeUtils;
import org.ellenix.messaging.Message;

/**
 * This class represents a remove message, which is used to remove an address in
 * the XML-KOR.
 * 
 */
public class RemoveKnowledge extends Message {
	private String address;
	private String userId;

	/**
	 * Returns the address that should be removed.
	 * 
	 * @return the address that should be removed
	 */
	public final String getAddress() {
		return this.address;
	}

	/**
	 * Sets the address that should be removed.
	 * 
	 * @param address
	 *            the address that should be removed
	 */
	public final void setAddress(final String address) {
		this.address = address;
	}

	/**
	 * Gets user id. The user ID is a string that may be used to present
	 * arbitrary information about the requester of the remove action. The
	 * content is not specified and may be agent dependent.
	 * 
	 * @return the user ID
	 */
	public final String getUserId() {
		return this.userId;
	}

	/**
	 * Sets the user id. The user ID is a string that may be used to present
	 * arbitrary information about the requester of the remove action. The
	 * content is not specified and may be agent dependent.
	 * 
	 * @param id
	 *            the new user ID
	 */
	public final void setUserId(String id) {
		this.userId = id;
	}

	/**
	 * Writes only the fields that are set, so a null field produces no tag at all. Tag names must
	 * match the map keys read in finishDeserializationFromHashMap, or a round trip loses the
	 * field.
	 */
	@Override
	public final String getTypeSpecificContentAsXML() {
		StringBuilder result = new StringBuilder();
		if (address != null) {
			result.append("<addr>");
			// Escaping keeps markup characters in the address from breaking the surrounding
			// message.
			result.append(StringEscapeUtils.escapeXml(address));
			result.append("</addr>");
		}
		if (userId != null) {
			result.append("<userId>");
			result.append(StringEscapeUtils.escapeXml(userId));
			result.append("</userId>");
		}
		return result.toString();
	}

	@Override
	public final void finishDeserializationFromHashMap(
			final Map<String, String> map) {
		// A null or empty map leaves both fields as they were, and so does a missing key.
		if (map == null || map.size() < 1) {
			return;
		}
		if (map.containsKey("addr")) {
			setAddress(map.get("addr"));
		}
		if (map.containsKey("userId")) {
			setUserId(map.get("userId"));
		}
	}
}
