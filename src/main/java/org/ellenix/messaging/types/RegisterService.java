package org.ellenix.messaging.types;

import java.util.Map;

import org.apache.commons.lang3.StringEscapeUtils;
import org.ellenix.messaging.Message;

/**
 * This class represents the registration of a service, the sender, with the agent
 * on its machine: the agent builds the service's subtree from a model and answers
 * with the subtree's address.
 * 
 */
public class RegisterService extends Message {
	private String modelId;
	private String address;

	/**
	 * Gets the id of the model the service's subtree is built from.
	 * 
	 * @return the model id
	 */
	public final String getModelId() {
		return this.modelId;
	}

	/**
	 * Sets the id of the model the service's subtree is built from.
	 * 
	 * @param id
	 *            the model id
	 */
	public final void setModelId(final String id) {
		this.modelId = id;
	}

	/**
	 * Returns the address of the service's subtree, set in the answer.
	 * 
	 * @return the address
	 */
	public final String getAddress() {
		return this.address;
	}

	/**
	 * Sets the address of the service's subtree.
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
		if (modelId != null) {
			result.append("<modelId>");
			result.append(StringEscapeUtils.escapeXml(modelId));
			result.append("</modelId>");
		}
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
		if (map.containsKey("modelId")) {
			modelId = map.get("modelId");
		}
		if (map.containsKey("addr")) {
			address = map.get("addr");
		}
	}
}
