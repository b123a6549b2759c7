package org.ellenix.messaging.types;

/**
 * This class represents the handshake between two agents of a group: the
 * agent's data (see {@link RequestAgentData}), with the group id and the
 * group's symmetric key.
 * 
 */
public class Handshake extends RequestAgentData {
}
