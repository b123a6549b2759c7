package org.ellenix.messaging.types;

import java.util.Map;

import org.apache.commons.lang3.StringEscapeUtils;
import org.ellenix.messaging.Message;

/**
 * This class represents the registration of a virtual node by a service, the
 * sender: the agent forwards the requests for the address and below to it.
 * 
 */
public class RegisterVirtualNode extends Message {
	private String address;

	/**
	 * Returns the address of the virtual node.
	 * 
	 * @return the address
	 */
	public final String getAddress() {
		return this.address;
	}

	/**
	 * Sets the address of the virtual node.
	 * 
	 * @param address
	 *            the address
	 */
	public final void setAddress(final String address) {
		this.address = address;
	}

	@Override
	public final String getTypeSpecificContentAsXML() {
		StringBuilder result = new StringBuilder();
		if (address != null) {
			result.append("<addr>");
			result.append(StringEscapeUtils.escapeXml(address));
			result.append("</addr>");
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
	}
}
