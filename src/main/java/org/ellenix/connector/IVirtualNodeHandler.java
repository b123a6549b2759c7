package org.ellenix.connector;

/**
 * Answers the requests for the nodes at and below a virtual node of a service.
 */
public interface IVirtualNodeHandler {

	void set(String address, String value, String writerID);

	String get(String address, String readerID);
}
