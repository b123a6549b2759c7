package org.ellenix.messaging.types;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringEscapeUtils;
import org.ellenix.messaging.Message;

/**
 * This class represents the notification a subscriber gets about the addresses
 * that changed in the KOR.
 * 
 */
public class KnowledgeChangeNotification extends Message {
	private List<String> addresses = new ArrayList<String>();

	/**
	 * Sets the addresses that changed.
	 * 
	 * @param changedAddresses
	 *            the addresses
	 */
	public final void setChangedAddress(final List<String> changedAddresses) {
		this.addresses = changedAddresses;
	}

	/**
	 * Gets the addresses that changed.
	 * 
	 * @return the addresses, empty if none
	 */
	public final List<String> getAddresses() {
		return this.addresses;
	}

	/**
	 * Each address is followed by ";", as SearchNodeType writes its nodes.
	 */
	@Override
	public final String getTypeSpecificContentAsXML() {
		StringBuilder result = new StringBuilder();
		if (addresses != null && addresses.size() > 0) {
			result.append("<chAddr>");
			for (String a : addresses) {
				result.append(StringEscapeUtils.escapeXml(a) + ";");
			}
			result.append("</chAddr>");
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
		if (map.containsKey("chAddr")) {
			List<String> newAddresses = new ArrayList<String>();
			for (String a : map.get("chAddr").split(";")) {
				newAddresses.add(a);
			}
			addresses = newAddresses;
		}
	}
}
