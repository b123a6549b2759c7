/*
 * Carries a model ID and a model's XML text as a message, writing each non-null value as an
 * escaped element and reading both back by the same tag names from a parsed map.
 */
package org.ellenix.messaging.types;

import java.util.Map;

import org.apache.commons.lang3.StringEscapeUtils;
import org.ellenix.messaging.Message;

public class StoreNewModel extends Message {
	private String modelId;
	private String modelXml;
	
	public final String getModelId() {
		return this.modelId;
	}

	public final void setModelId(String id) {
		this.modelId = id;
	}
	
	public final String getModelXml() {
		return this.modelXml;
	}
	
	public final void setModelXml(String xml) {
		this.modelXml = xml;
	}

	@Override 
	public final String getTypeSpecificContentAsXML() {
		StringBuilder result = new StringBuilder();
		// The model XML is entity-escaped, so its markup travels as text inside mXml rather than
		// as child elements.
		if (modelXml != null) {
			result.append("<mXml>");
			result.append(StringEscapeUtils.escapeXml(modelXml));
			result.append("</mXml>");
		}
		if (modelId != null) {
			 result.append("<modelId>");
			 result.append(StringEscapeUtils.escapeXml(modelId));
			 result.append("</modelId>");
		}
		return result.toString();
	}

	@Override
	public final void finishDeserializationFromHashMap(
			final Map<String, String> map) {
		// A null or empty map leaves both fields unchanged.
		if (map == null || map.size() < 1) {
			return;
		}
		if (map.containsKey("mXml")) {
			this.setModelXml(map.get("mXml"));
		}
		if (map.containsKey("modelId")) {
			this.setModelId(map.get("modelId"));
		}
	}
}
