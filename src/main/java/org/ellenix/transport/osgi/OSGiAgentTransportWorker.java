package org.ellenix.transport.osgi;

/**
 * A instance of this class handles outgoing traffic through the OSGi transport.
 */
public class OSGiAgentTransportWorker implements Runnable {

    /**
     * {@link IOSGiConnectorTransport} instance to deliver the message.
     */
    private final IOSGiConnectorTransport connector;

    /**
     * Byte array representation of the message payload.
     */
    private final byte[] msgPayload;

    /**
     * Identification token of the message sender.
     */
    private final Object sourceId;

    /**
     * Constructor simply stores parameters to internal variables.
     *
     * @param sourceID
     *            The identifier of the sender instance.
     * @param c
     *            contains the receiver connector to handle this message.
     * @param payload
     *            contains the serialized message payload.
     */
    public OSGiAgentTransportWorker(Object sourceID, IOSGiConnectorTransport c, byte[] payload) {
        sourceId = sourceID;
        connector = c;
        // Copying the array means later changes by the caller cannot alter the delivered bytes. A
        // null payload throws here, in the sending thread.
        msgPayload = payload.clone();
    }

    @Override
    public final void run() {
        // This runs on a pool thread. The sender is the agent's address and is passed as given.
        connector.receiveData(sourceId, msgPayload);
    }
}
