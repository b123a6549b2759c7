package org.ellenix.messaging.types;

import java.util.Map;

import org.apache.commons.lang3.StringEscapeUtils;

/**
 * This class represents the alive ping an agent broadcasts to its group. It
 * carries the agent's latest structure update and its hash prefix.
 * 
 */
public class Ping extends AbstractRemoteKORUpdate {
	private String hashPrefix = "";

	/**
	 * Sets the hash prefix of the sending agent; null is sent as "".
	 * 
	 * @param prefix
	 *            the hash prefix
	 */
	public final void setHashPrefix(final String prefix) {
		this.hashPrefix = (prefix == null) ? "" : prefix;
	}

	/**
	 * Gets the hash prefix of the sending agent.
	 * 
	 * @return the hash prefix, never null
	 */
	public final String getHashPrefix() {
		return this.hashPrefix;
	}

	/**
	 * The hash prefix is always written, after the update's own tags.
	 */
	@Override
	public final String getTypeSpecificContentAsXML() {
		return super.getTypeSpecificContentAsXML() + "<hashPrefix>"
				+ StringEscapeUtils.escapeXml(this.hashPrefix) + "</hashPrefix>";
	}

	@Override
	public final void finishDeserializationFromHashMap(final Map<String, String> map) {
		super.finishDeserializationFromHashMap(map);
		if (map != null && map.containsKey("hashPrefix")) {
			this.hashPrefix = map.get("hashPrefix");
		}
	}
}
