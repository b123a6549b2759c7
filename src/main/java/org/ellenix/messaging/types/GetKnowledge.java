package org.ellenix.messaging.types;

import java.util.Map;

import org.apache.commons.lang3.StringEscapeUtils;
import org.ellenix.messaging.Message;

/**
 * This class represents a get message, which is used to read the knowledge at an
 * address of the XML-KOR. The answer carries it as its value.
 * 
 */
public class GetKnowledge extends Message {
	private String address;
	private String value;
	private String userId;

	/**
	 * Returns the address that should be read.
	 * 
	 * @return the address
	 */
	public final String getAddress() {
		return this.address;
	}

	/**
	 * Sets the address that should be read.
	 * 
	 * @param address
	 *            the address
	 */
	public final void setAddress(final String address) {
		this.address = address;
	}

	/**
	 * Returns the knowledge read, set in the answer.
	 * 
	 * @return the value
	 */
	public final String getValue() {
		return this.value;
	}

	/**
	 * Sets the knowledge read.
	 * 
	 * @param value
	 *            the value
	 */
	public final void setValue(final String value) {
		this.value = value;
	}

	/**
	 * Gets the id of the reader, whose read access is checked.
	 * 
	 * @return the user ID
	 */
	public final String getUserId() {
		return this.userId;
	}

	/**
	 * Sets the id of the reader, whose read access is checked.
	 * 
	 * @param id
	 *            the new user ID
	 */
	public final void setUserId(final String id) {
		this.userId = id;
	}

	@Override
	public final String getTypeSpecificContentAsXML() {
		StringBuilder result = new StringBuilder();
		if (address != null) {
			result.append("<addr>");
			result.append(StringEscapeUtils.escapeXml(address));
			result.append("</addr>");
		}
		if (value != null) {
			// The value is markup, so it goes into CDATA, split at any "]]>" as in SetKnowledge.
			result.append("<value><![CDATA[");
			result.append(value.replace("]]>", "]]]]><![CDATA[>"));
			result.append("]]></value>");
		}
		if (userId != null) {
			result.append("<usrId>");
			result.append(StringEscapeUtils.escapeXml(userId));
			result.append("</usrId>");
		}
		return result.toString();
	}

	@Override
	public final void finishDeserializationFromHashMap(
			final Map<String, String> map) {
		// A null or empty map changes nothing, and absent keys keep their values.
		if (map == null || map.size() < 1) {
			return;
		}
		if (map.containsKey("addr")) {
			address = map.get("addr");
		}
		if (map.containsKey("value")) {
			value = map.get("value");
		}
		if (map.containsKey("usrId")) {
			userId = map.get("usrId");
		}
	}
}
