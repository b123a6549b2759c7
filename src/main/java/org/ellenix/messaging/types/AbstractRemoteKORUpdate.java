package org.ellenix.messaging.types;

import java.util.Map;

import org.ellenix.messaging.Message;

/**
 * This class represents an update of the KOR structure of an agent, sent to
 * the other agents of its group. It carries the structure version before and
 * after the update and the changed structure as XML.
 * 
 */
public abstract class AbstractRemoteKORUpdate extends Message {
	private long expectedIdBeforeUpdate;
	private long idAfterUpdate;
	private String korUpdateXML;

	/**
	 * Sets the sender's structure version before this update.
	 * 
	 * @param id
	 *            the version
	 */
	public final void setExpectedIdBeforeUpdate(final long id) {
		this.expectedIdBeforeUpdate = id;
	}

	/**
	 * Gets the sender's structure version before this update.
	 * 
	 * @return the version
	 */
	public final long getExpectedIdBeforeUpdate() {
		return this.expectedIdBeforeUpdate;
	}

	/**
	 * Sets the sender's structure version after this update.
	 * 
	 * @param id
	 *            the version
	 */
	public final void setIdAfterUpdate(final long id) {
		this.idAfterUpdate = id;
	}

	/**
	 * Gets the sender's structure version after this update.
	 * 
	 * @return the version
	 */
	public final long getIdAfterUpdate() {
		return this.idAfterUpdate;
	}

	/**
	 * Sets the changed structure, null if nothing changed.
	 * 
	 * @param xml
	 *            the structure update XML
	 */
	public final void setKORUpdateXML(final String xml) {
		this.korUpdateXML = xml;
	}

	/**
	 * Gets the changed structure.
	 * 
	 * @return the structure update XML, or null
	 */
	public final String getKORUpdateXML() {
		return this.korUpdateXML;
	}

	/**
	 * Both versions are always written; the XML goes into CDATA as SetKnowledge
	 * writes its value, and only when set.
	 */
	@Override
	public String getTypeSpecificContentAsXML() {
		StringBuilder result = new StringBuilder();
		result.append("<idBefore>" + this.expectedIdBeforeUpdate + "</idBefore>");
		result.append("<idAfter>" + this.idAfterUpdate + "</idAfter>");
		if (korUpdateXML != null) {
			result.append("<korUpd><![CDATA[");
			result.append(korUpdateXML.replace("]]>", "]]]]><![CDATA[>"));
			result.append("]]></korUpd>");
		}
		return result.toString();
	}

	@Override
	public void finishDeserializationFromHashMap(final Map<String, String> map) {
		// A null or empty map changes nothing, and absent keys keep their values.
		if (map == null || map.size() < 1) {
			return;
		}
		try {
			if (map.containsKey("idBefore")) {
				this.expectedIdBeforeUpdate = Long.parseLong(map.get("idBefore"));
			}
			if (map.containsKey("idAfter")) {
				this.idAfterUpdate = Long.parseLong(map.get("idAfter"));
			}
		} catch (NumberFormatException e) {
			// a malformed version keeps the previous value
		}
		if (map.containsKey("korUpd")) {
			this.korUpdateXML = map.get("korUpd");
		}
	}
}
