/*
 * Carries a search by node type as a message: an address, a node type, a searcher ID and a list of
 * node names, each optional. getTypeSpecificContentAsXML writes each non-null field as its own
 * element, and finishDeserializationFromHashMap reads the same element names back from a parsed
 * map, so the tag strings in the two methods must stay in step.
 */
package org.ellenix.messaging.types;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringEscapeUtils;
import org.ellenix.messaging.Message;

/**
 * This class represents a search by node type.
 * 
 */
public class SearchNodeType extends Message {
	private String address;
	private String nodeType;
	private String searcherId;
	private List<String> nodes;

	public final String getAddress() {
		return this.address;
	}

	public final void setAddress(final String address) {
		this.address = address;
	}

	public final String getNodeType() {
		return nodeType;
	}

	public final void setNodeType(String type) {
		this.nodeType = type;
	}

	public final String getSearcherId() {
		return this.searcherId;
	}

	public final void setSearcherId(String id) {
		this.searcherId = id;
	}

	public final List<String> getNodes() {
		return this.nodes;
	}

	public final void setNodes(List<String> nodes) {
		this.nodes = nodes;
	}

	@Override
	public final String getTypeSpecificContentAsXML() {
		StringBuilder result = new StringBuilder();
		if (address != null) {
			result.append("<addr>");
			result.append(StringEscapeUtils.escapeXml(address));
			result.append("</addr>");
		}
		if (nodeType != null) {
			result.append("<nType>");
			result.append(StringEscapeUtils.escapeXml(nodeType));
			result.append("</nType>");
		}
		if (searcherId != null) {
			result.append("<searcherId>");
			result.append(StringEscapeUtils.escapeXml(searcherId));
			result.append("</searcherId>");
		}
		// Each name is followed by ';', so [a, b] becomes "a;b;"; an empty list writes no element
		// at all, the same as null.
		if (nodes != null && nodes.size() > 0) {
			result.append("<rNodes>");
			for (String n : nodes) {
				result.append(StringEscapeUtils.escapeXml(n) + ";");
			}
			result.append("</rNodes>");
		}
		return result.toString();
	}

	@Override
	public final void finishDeserializationFromHashMap(
			final Map<String, String> map) {
		// A null or empty map leaves every field as it was, and any key that is absent likewise
		// leaves its field untouched.
		if (map == null || map.size() < 1) {
			return;
		}
		if (map.containsKey("addr")) {
			address = map.get("addr");
		}
		if (map.containsKey("nType")) {
			nodeType = map.get("nType");
		}
		if (map.containsKey("searcherId")) {
			searcherId = map.get("searcherId");
		}
		if (map.containsKey("rNodes")) {
			List<String> newNodes = new ArrayList<String>();
			String srlNodes = map.get("rNodes");
			// String.split drops trailing empty strings, so "a;b;" yields [a, b] with no empty
			// last entry.
			for (String n : srlNodes.split(";")) {
				newNodes.add(n);
			}
			nodes = newNodes;
		}
	}
}
