package org.ellenix.messaging.types;

import java.util.Map;

import org.apache.commons.lang3.StringEscapeUtils;
import org.ellenix.messaging.Message;

/**
 * This class represents a set message, which is used to add or change an address
 * in the XML-KOR.
 * 
 */

public class SetKnowledge extends Message {
	private String address;
	private String value;
	private String userId;

	/**
	 * Returns the address that should be created or changed.
	 * 
	 * @return the address
	 */
	public final String getAddress() {
		return this.address;
	}

	/**
	 * Sets the address that should be created or changed.
	 * 
	 * @param address
	 *            the address
	 */
	public final void setAddress(final String address) {
		this.address = address;
	}

	/**
	 * Returns value (of the address).
	 * 
	 * @return the value
	 */
	public final String getValue() {
		return this.value;
	}

	/**
	 * Sets the value (of the address).
	 * 
	 * @param value
	 *            the value
	 */
	public final void setValue(final String value) {
		this.value = value;
	}
	
	/**
	 * Sets the user id. The user ID is a string that may be used to present
	 * arbitrary information about the requester of the set action. The
	 * content is not specified and may be agent dependent.
	 * 
	 * @param id
	 *            the new user ID
	 */
	public final void setUserId(String id) {
		this.userId = id;
	}
	
	/**
	 * Gets user id. The user ID is a string that may be used to present
	 * arbitrary information about the requester of the set action. The
	 * content is not specified and may be agent dependent.
	 * 
	 * @return the user ID
	 */
	public final String getUserId() {
		return this.userId;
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
			// The value goes into CDATA rather than being escaped. Any "]]>" inside it is split
			// across two sections: "a]]>b" becomes "a]]]]><![CDATA[>b", which an XML parser reads
			// back as "a]]>b".
			result.append("<value><![CDATA[");
			result.append(value.replace("]]>", "]]]]><![CDATA[>"));
			result.append("]]></value>");
		}
		if (userId != null) {
			// The tag here is usrId, not userId as in other messages, and the reader below uses
			// the same name.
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
			this.setUserId(map.get("usrId"));
		}
	}

	/**
	 * This is a readable summary for logs, not the wire format. Values are not escaped, null
	 * fields print as "null", and the user ID is left out.
	 */
	@Override
	public final String toString() {
		StringBuilder s = new StringBuilder();
		s.append("<message type=\"set\">\n");
		s.append("<response>");
		s.append(this.isResponse());
		s.append("</response>\n");
		s.append("<error>");
		s.append(this.isError());
		s.append("</error>\n");
		s.append("<errorMsg>");
		s.append(this.getErrorMessage());
		s.append("</errorMsg>\n");

		s.append("<address>");
		s.append(this.getAddress());
		s.append("</address>\n");
		s.append("<value>");
		s.append(this.getValue());
		s.append("</value>\n");
		s.append("</message>");
		return s.toString();
	}
}
