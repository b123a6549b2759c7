package org.ellenix.messaging;

import java.util.Map;

/**
 * A message type without fields of its own.
 */
public class MockMessage extends Message {

	@Override
	public String getTypeSpecificContentAsXML() {
		return "";
	}

	@Override
	public void finishDeserializationFromHashMap(final Map<String, String> map) {
	}
}
