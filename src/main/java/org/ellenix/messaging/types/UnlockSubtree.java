/*
 * Carries an unlock request for an address on behalf of a user ID. getTypeSpecificContentAsXML
 * writes each non-null field under lockAddress and userId, finishDeserializationFromHashMap reads
 * the same keys back through the setters, and toString renders a readable dump that also shows the
 * base message's response and error state.
 */
package org.ellenix.messaging.types;

import java.util.Map;

import org.apache.commons.lang3.StringEscapeUtils;
import org.ellenix.messaging.Message;

/**
 * This class represents an unlock request.
 * 
 */
public class UnlockSubtree extends Message {
	private String address;
	private String userId;

	/**
	 * Gets the address the message is requesting an unlock for.
	 * 
	 * @return address
	 */
	public final String getAddress() {
		return this.address;
	}

	/**
	 * Sets the address to unlock.
	 * 
	 * @param address
	 *            address
	 */
	public final void setAddress(final String address) {
		this.address = address;
	}

	/**
	 * Gets the user's ID.
	 * 
	 * @return ID
	 */
	public final String getUserId() {
		return this.userId;
	}

	/**
	 * Sets the user's ID.
	 * 
	 * @param userId
	 *            ID
	 */
	public final void setUserId(String userId) {
		this.userId = userId;
	}

	@Override
	public final String getTypeSpecificContentAsXML() {
		StringBuilder result = new StringBuilder();
		if (address != null) {
			// The address travels under the tag lockAddress, not address, so this tag and the key
			// read in finishDeserializationFromHashMap must change together.
			result.append("<lockAddress>");
			result.append(StringEscapeUtils.escapeXml(address));
			result.append("</lockAddress>");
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
		// A null or empty map returns before any field is touched, and absent keys keep their
		// current values.
		if (map == null || map.size() < 1) {
			return;
		}
		if (map.containsKey("lockAddress")) {
			this.setAddress(map.get("lockAddress"));
		}
		if (map.containsKey("userId")) {
			this.setUserId(map.get("userId"));
		}
	}

	@Override
	public final String toString() {
		StringBuilder s = new StringBuilder();
		s.append("<message type=\"unlockSubtree\">\n");
		s.append("<response>");
		s.append(this.isResponse());
		s.append("</response>\n");
		s.append("<error>");
		s.append(this.isError());
		s.append("</error>\n");
		s.append("<errorMsg>");
		s.append(this.getErrorMessage());
		s.append("</errorMsg>\n");

		// Unlike the serialized form, toString tags the address as address, writes unset fields as
		// the text null, and puts the user ID on its own line between newlines.
		s.append("<address>");
		s.append(this.getAddress());
		s.append("</address>\n");
		s.append("<userId>\n");
		s.append(this.getUserId() + "\n");
		s.append("</userId>\n");
		s.append("</message>");

		return s.toString();
	}
}
