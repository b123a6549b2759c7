package org.ellenix.messaging.types;

/**
 * This class represents a remote KOR update message
 * (see {@link AbstractRemoteKORUpdate}).
 * 
 */
public class RemoteKORUpdate extends AbstractRemoteKORUpdate {
}
