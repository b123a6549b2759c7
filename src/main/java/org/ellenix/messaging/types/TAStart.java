package org.ellenix.messaging.types;

import java.util.Map;

import org.apache.commons.lang3.StringEscapeUtils;
import org.ellenix.messaging.Message;

/**
 * This class represents the transaction lock message.
 * 
 */
public class TAStart extends Message {
	private String lockAddress;
	private String userId;

	/**
	 * Sets the address that has to be locked.
	 * 
	 * @param address
	 *            the address
	 */
	public final void setLockAddress(String address) {
		this.lockAddress = address;
	}

	/**
	 * Gets the address that has to be locked.
	 * 
	 * @return the address
	 */
	public final String getLockAddress() {
		return this.lockAddress;
	}

	/**
	 * Sets the user's ID.
	 * 
	 * @param id
	 *            the ID
	 */
	public final void setUserId(String id) {
		this.userId = id;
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
	 * Uses the same lAddr and uId tags as TAAbort and TACommit. Only non-null fields are written.
	 */
	@Override
	public final String getTypeSpecificContentAsXML() {
		StringBuilder result = new StringBuilder();
		if (lockAddress != null) {
			result.append("<lAddr>");
			result.append(StringEscapeUtils.escapeXml(this.lockAddress));
			result.append("</lAddr>");
		}
		if (userId != null) {
			result.append("<uId>");
			result.append(StringEscapeUtils.escapeXml(this.userId));
			result.append("</uId>");
		}
		return result.toString();
	}

	@Override
	public final void finishDeserializationFromHashMap(
			final Map<String, String> map) {
		// A null or empty map changes nothing, and absent keys keep their current values. Fields
		// are assigned directly rather than through the setters.
		if (map == null || map.size() < 1) {
			return;
		}
		if (map.containsKey("lAddr")) {
			this.lockAddress = map.get("lAddr");
		}
		if (map.containsKey("uId")) {
			this.userId = map.get("uId");
		}
	}
}
