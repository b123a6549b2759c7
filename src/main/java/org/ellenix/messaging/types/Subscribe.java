/*
 * Carries a subscription request: the address to subscribe to and a user ID.
 * getTypeSpecificContentAsXML writes both as sAddr and sId, finishDeserializationFromHashMap reads
 * those keys back through the setters, and toString builds a separate readable dump that adds the
 * response and error state from the base message.
 */
package org.ellenix.messaging.types;

import java.util.Map;

import org.apache.commons.lang3.StringEscapeUtils;
import org.ellenix.messaging.Message;

/**
 * This class represents the subscribe message and provides methods to get all
 * necessary data for this message and all data that a resulting subscribe
 * response message contains.
 * 
 */

public class Subscribe extends Message {
	private String subscriptionAddress;
	private String userId;

	public final void setSubscriptionAddress(String subscriptionAddress) {
		this.subscriptionAddress = subscriptionAddress;
	}

	public final String getSubscriptionAddress() {
		return this.subscriptionAddress;
	}

	public final void setUserId(String userId) {
		this.userId = userId;
	}
	
	public final String getUserId() {
		return this.userId;
	}

	@Override
	public final String getTypeSpecificContentAsXML() {
		StringBuilder result = new StringBuilder();
		// Both elements are written on every call, with no null check on either field.
		result.append("<sAddr>" + StringEscapeUtils.escapeXml(this.subscriptionAddress) + "</sAddr>");
		result.append("<sId>" + StringEscapeUtils.escapeXml(this.userId) + "</sId>");
		return result.toString();
	}

	@Override
	public final void finishDeserializationFromHashMap(
			final Map<String, String> map) {
		// A null or empty map returns early, and a missing key leaves its field as it was.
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

	@Override
	public final String toString() {
		StringBuilder s = new StringBuilder();
		// The tag names here differ from the sAddr and sId that getTypeSpecificContentAsXML
		// writes, and values are appended without escaping.
		s.append("<message type=\"subscribe\">\n");
		s.append("<response>");
		s.append(this.isResponse());
		s.append("</response>\n");
		s.append("<error>");
		s.append(this.isError());
		s.append("</error>\n");
		s.append("<errorMsg>");
		s.append(this.getErrorMessage());
		s.append("</errorMsg>\n");
		s.append("<subscriptionAddress>");
		s.append(this.getSubscriptionAddress());
		s.append("</subscriptionAddress>\n");
		s.append("<subscriberId>");
		s.append(this.getUserId());
		s.append("</subscriberId>\n");
		s.append("</message>");
		return s.toString();
	}
}
