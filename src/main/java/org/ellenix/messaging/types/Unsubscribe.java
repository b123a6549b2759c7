package org.ellenix.messaging.types;

import java.util.Map;

import org.apache.commons.lang3.StringEscapeUtils;
import org.ellenix.messaging.Message;

/**
 * This class represents the unsubscribe message and provides methods to get all
 * necessary data for this message and all data that a resulting unsubscribe
 * response message contains.
 * 
 */
public class Unsubscribe extends Message {
	private String subscriptionAddress;
	private String userId;

	public final void setSubscriptionAddress(String subscriptionAddress) {
		this.subscriptionAddress = subscriptionAddress;
	}

	public final String getSubscriptionAddress() {
		return this.subscriptionAddress;
	}

	public final void setUserId(String id) {
		this.userId = id;
	}

	public final String getUserId() {
		return this.userId;
	}

	/**
	 * Both tags are always written, with no null check. A null field ends up as the text "null".
	 * The tag names match those of Subscribe.
	 */
	@Override
	public final String getTypeSpecificContentAsXML() {
		StringBuilder result = new StringBuilder();
		result.append("<sAddr>" + StringEscapeUtils.escapeXml(this.subscriptionAddress) + "</sAddr>");
		result.append("<sId>" + StringEscapeUtils.escapeXml(this.userId) + "</sId>");
		return result.toString();
	}

	@Override
	public final void finishDeserializationFromHashMap(
			final Map<String, String> map) {
		// A null or empty map changes nothing, and absent keys keep their values.
		if (map == null || map.size() == 0) {
			return;
		}
		if (map.containsKey("sAddr")) {
			setSubscriptionAddress(map.get("sAddr"));
		}
		if (map.containsKey("sId")) {
			setUserId(map.get("sId"));
		}
	}
}
