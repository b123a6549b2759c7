package org.ellenix.transport.osgi;

import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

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
 * The {@link OSGiAgentTransport} will be generally registered as service in the OSGi service registry so other nodes can obtain necessary information (e.g. the {@link TransportAddress} of the instances's address)
 * to communicate with the data agent running in the {@link OSGiAgentTransport}.
 */
public class OSGiAgentTransport implements IOSGiConnectorTransport {

    /**
     * Internal logger instance.
     */
    private static Logger logger = LoggerFactory.getLogger(OSGiAgentTransport.class);

    /**
     * This is the receiver method that should be called by {@link IOSGiConnectorTransport} instances.
     */
    private IRawReceiver listener;

    /**
     * Contains a map of running {@link IOSGiConnectorTransport} type services that should be used for outgoing traffic.
     */
    private ConcurrentMap<String, IOSGiConnectorTransport> connectors;

    /**
     * Tracks the availability of {@link OSGiConnectorTransport} services in the OSGi registry, and acts on the observed changes.
     */
    private ServiceTracker<IOSGiConnectorTransport, OSGiConnectorTransport> connectorTracker;

    /**
     * A instance of this transport is registered as service to the OSGi registry.
     */
    private ServiceRegistration<?> serviceReg;

    /**
     * Threadpool to process outgoing traffic towards connectors.
     */
    private ExecutorService threadPool;

    /**
     * Information about this Agents address which it can forward to its connectors.
     */
    private TransportAddress myAddress;

    /**
     * Constructs the {@link OSGiAgentTransport} and initializes the thread pool, registers the agent as a service and initiates the connector tracker.
     *
     * @param context
     *            The {@link BundleContext} associated with the transport bundle.
     */
    public OSGiAgentTransport(BundleContext context) {

        if (context == null) {
            throw new RuntimeException("Provided bundle context is null, exiting...");
        }
        // The map must exist before initTracker. The customizer keeps this reference, and
        // tracker.open() delivers already registered connectors to it straight away.
        connectors = new ConcurrentHashMap<String, IOSGiConnectorTransport>();
        // The agent is registered before the tracker opens. Connector constructors look it up in
        // the registry and throw if it is absent. The tracker will also see this agent, but the
        // customizer ignores it.
        registerAgent(context);
        initTracker(context);
        try {
            // This uses the same symbolicName_version form as the connector keys, for example
            // "org.ellenix.AgentBundle_1.0.0". It is passed as the sender of every outgoing message.
            // If it cannot be built, myAddress stays null and this is only logged.
            myAddress =
             new TransportAddress(context.getBundle().getSymbolicName() + "_" + context.getBundle().getVersion());
        } catch (NullPointerException e) {
            logger.warn(e.getMessage());
        }
        threadPool = Executors.newCachedThreadPool();
    }

    /**
     * Register this transport as service in the OSGi registry so other nodes can obtain necessary information (e.g. the {@link TransportAddress} of the instances's address) to communicate with the data
     * agent running in this {@link OSGiAgentTransport}.
     *
     * @param context
     *            contains bundle's context which needs to be adapted for registering the service.
     */
    private void registerAgent(BundleContext context) {
        serviceReg =
         context.registerService(new String[] {
          IOSGiConnectorTransport.class.getName(), IOSGiConnectorTransport.class.getName()
         }, this, null);
    }

    /**
     * Creates a new {@link ServiceTracker} instance which listens for {@link IOSGiConnectorTransport} instances.
     *
     * @param context
     *            is the actual bundle context
     *
     */

    private void initTracker(BundleContext context) {
        connectorTracker =
         new ServiceTracker<IOSGiConnectorTransport, OSGiConnectorTransport>(context,
          IOSGiConnectorTransport.class, new ConnectorTrackerCustomizer(context, connectors));
        // open() calls addingService for every matching service already in the registry, not only
        // for later ones.
        connectorTracker.open();
    }

    /**
     * Unregisters this transport from the OSGi registry so other nodes can no longer use this transport.
     */
    @Override
    public final void shutdown() {
        // Unregistering comes first so connectors can no longer find the agent. Closing the
        // tracker calls removedService for each tracked connector, which empties the map.
        // shutdownNow then drops deliveries that have not started yet.
        logger.debug("Shutting down OSGi transport.");
        if (serviceReg != null) {
            serviceReg.unregister();
        }
        if (connectorTracker != null) {
            connectorTracker.close();
        }
        threadPool.shutdownNow();
    }

    @Override
    public final void send(Message msg) {
        // A null message, a missing destination, a missing OSGi identifier or an unknown connector
        // key all drop the message silently.
        if (msg != null && msg.getDestinationAddress() != null && msg.getDestinationAddress().getOsgiIdentifier() != null) {
            IOSGiConnectorTransport c = connectors.get(msg.getDestinationAddress().getOsgiIdentifier());
            if (c != null) {
                // Delivery is asynchronous. The caller returns before the connector has received
                // the bytes.
                threadPool.submit(new OSGiAgentTransportWorker(myAddress, c, msg.getSerialized()));
                logger.debug("Message submitted to OSGi worker thread.");
            }
        }
    }

    @Override
    public final void receiveData(Object sourceId, byte[] data) {
        // With no listener registered, incoming data is discarded after a warning.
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
