package org.ellenix.messaging.types;

import java.util.Map;

import org.ellenix.messaging.Message;

/**
 * This class represents the request of an agent for the structure updates of
 * another agent since a given version.
 * 
 */
public class KORUpdateRequest extends Message {
	private long structureUpdateReference;

	/**
	 * Sets the version after which the updates are requested.
	 * 
	 * @param reference
	 *            the version
	 */
	public final void setStructureUpdateReference(final long reference) {
		this.structureUpdateReference = reference;
	}

	/**
	 * Gets the version after which the updates are requested.
	 * 
	 * @return the version
	 */
	public final long getStructureUpdateReference() {
		return this.structureUpdateReference;
	}

	@Override
	public final String getTypeSpecificContentAsXML() {
		return "<sinceId>" + this.structureUpdateReference + "</sinceId>";
	}

	@Override
	public final void finishDeserializationFromHashMap(final Map<String, String> map) {
		// A null or empty map changes nothing, and absent keys keep their values.
		if (map == null || map.size() < 1) {
			return;
		}
		if (map.containsKey("sinceId")) {
			try {
				this.structureUpdateReference = Long.parseLong(map.get("sinceId"));
			} catch (NumberFormatException e) {
				// a malformed version keeps the previous value
			}
		}
	}
}
