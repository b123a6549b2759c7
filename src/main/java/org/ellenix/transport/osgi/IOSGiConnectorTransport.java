package org.ellenix.transport.osgi;

import org.ellenix.transport.ITransport;

/**
 * An {@link IOSGiConnectorTransport} provides access to locally available transport mechanisms of the OSGi registry.
 */
public interface IOSGiConnectorTransport extends ITransport {

    /**
     * This method provides a convenient access to already serialized messages (i.e. byte arrays) and thus circumvents the need for introducing
     * endpoint identifiers.
     *
     * @param senderId
     *            The identifier of the sender instance.
     * @param data
     *            The binary representation of the message (passed unchanged by underlying transport mechanism).
     */
    void receiveData(Object senderId, byte[] data);
}
