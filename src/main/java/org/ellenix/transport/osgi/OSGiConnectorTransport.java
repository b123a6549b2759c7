package org.ellenix.transport.osgi;

import java.util.List;

import org.ellenix.messaging.Message;
import org.ellenix.transport.EndpointIdentifier;
import org.ellenix.transport.IRawReceiver;
import org.ellenix.transport.TransportAddress;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;
import org.osgi.util.tracker.ServiceTracker;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The job of the {@link OSGiConnectorTransport} is to forward incoming data to the local agent.
 */
public class OSGiConnectorTransport implements IOSGiConnectorTransport {

    /**
     * Hook to agent running on this node.
     */
    private IOSGiConnectorTransport agent;

    /**
     * Registration information needed to unregister from OSGi registry.
     */
    private ServiceRegistration<?> serviceReg;

    /**
     * This is the receiver method that should be called by this connectors agent.
     */
    private IRawReceiver listener;

    /**
     * Internal logger instance.
     */
    private final Logger logger;

    /**
     * {@link TransportAddress} representation of this connector instance.
     */
    private TransportAddress myAddress;

    /**
     * Performs plausibility check, looks up existing agent service in OSGi registry and self-registers this connector in the OSGi registry.
     *
     * @param msgListener
     *            {@link IRawReceiver method} that will be called when receiving events from this connector.
     * @param context
     *            information to access the bundle's OSGi context.
     */
    public OSGiConnectorTransport(IRawReceiver msgListener, BundleContext context) {

        if (context == null) {
            throw new RuntimeException("Provided bundle context is null, exiting...");
        }
        logger = LoggerFactory.getLogger(getClass());

        listener = msgListener;
        exploreAgent(context);
        // The agent is looked up only once. If the agent bundle has not registered yet,
        // construction fails and nothing is registered.
        if (agent == null) {
            throw new RuntimeException("Can not find local agent in OSGi registry.");
        }
        try {
            // This address has the same form as the key the agent's tracker stores for this
            // bundle. It is sent as the sender on every message to the agent.
            myAddress =
             new TransportAddress(context.getBundle().getSymbolicName() + "_" + context.getBundle().getVersion());
        } catch (NullPointerException e) {
            logger.warn(e.getMessage());
        }
        // Registration comes last, so the agent's tracker only ever sees a fully initialised
        // connector. That tracker adds the connector to the agent's map as soon as it is
        // registered.
        registerConnector(context);
    }

    @Override
    public final void shutdown() {
        logger.debug("Shutting down OSGi connector transport.");
        if (serviceReg != null) {
            serviceReg.unregister();
        }
    }

    /**
     * This method tracks the OSGi registry to access the OSGi transport agent.
     *
     * @param context
     *            contains bundle's context to access OSGi registry.
     */
    private void exploreAgent(BundleContext context) {
        // A null customizer makes the tracker hold the plain service objects. Connectors
        // registered under the same interface are returned too, and the loop below skips them.
        ServiceTracker<IOSGiConnectorTransport, Object> tracker = new ServiceTracker<IOSGiConnectorTransport, Object>(
                context, IOSGiConnectorTransport.class, null);
        tracker.open();
        Object[] services = tracker.getServices();
        // getServices returns null, not an empty array, when nothing is tracked.
        if (services == null) {
            tracker.close();
            return;
        }
        // The first OSGiAgentTransport found is used. The tracker is closed on every path, but the
        // agent reference stays held.
        for (int j = 0; j < services.length; j++) {
            if (services[j] instanceof OSGiAgentTransport) {
                agent = (OSGiAgentTransport) services[j];
                tracker.close();
                return;
            }
        }
        tracker.close();
    }

    /**
     * Assumes a valid bundle context has been passed and checked to registers this connector transport in the OSGi registry.
     *
     * @param context
     *            contains this bundles context necessary to register ourself as service in the OSGi registry.
     */
    private void registerConnector(BundleContext context) {
        // Registering under the interface name is what lets the agent's tracker pick this
        // connector up.
        serviceReg = context.registerService(new String[] {
         IOSGiConnectorTransport.class.getName()
        }, this, null);
    }

    @Override
    public final void send(Message msg) {
        if (listener != null) {
            // Unlike the agent's send, this call is synchronous on the caller's thread. The test
            // relies on this by asserting right after it without waiting.
            agent.receiveData(myAddress, msg.getSerialized());
        } else {
            logger.warn("No receive listener registered, call registerReceiveCallback()");
        }
    }

    @Override
    public final void receiveData(Object sourceId, byte[] data) {
        if (listener != null) {
            listener.receiveData(sourceId, data);
            logger.trace("Message received from {}", sourceId);
        } else {
            logger.warn("No receive listener registered, call registerReceiveCallback()");
        }
    }

    @Override
    public final void registerReceiveCallBack(IRawReceiver receivingMethod) {
        this.listener = receivingMethod;
    }

    @Override
    public final void run() {
        throw new UnsupportedOperationException();
    }

    @Override
    public final void addConnectionEndpoint(EndpointIdentifier identifier) {
        throw new UnsupportedOperationException("No identifiers are tracked for OSGi transport.");
    }

    @Override
    public final void removeConnectionEndpoint(EndpointIdentifier identifier) {
        throw new UnsupportedOperationException("No identifiers are tracked for OSGi transport.");
    }

    @Override
    public final List<EndpointIdentifier> getConnectedIdentifiers() {
        throw new UnsupportedOperationException("No identifiers are tracked for OSGi transport.");
    }
}
