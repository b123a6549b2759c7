package org.ellenix.transport.osgi;

import java.util.concurrent.ConcurrentMap;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.util.tracker.ServiceTrackerCustomizer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handles services of the type {@link IOSGiConnectorTransport} as they appear or disappear in the OSGi registry and performs management tasks.
 */
public class ConnectorTrackerCustomizer implements
 ServiceTrackerCustomizer<IOSGiConnectorTransport, OSGiConnectorTransport> {

    /**
     * Internal logger instance.
     */
    private static Logger logger = LoggerFactory.getLogger(ConnectorTrackerCustomizer.class);

    /**
     * Map of active connectors. The key consist of the bundle's symbolic names and the bundle's version identifier
     */
    volatile private ConcurrentMap<String, IOSGiConnectorTransport> connectors;

    /**
     * Bundle's osgi context so we can access the service registry.
     */
    private final BundleContext context;

    /**
     * The ConnectorTrackerCustomizer stores a handle to a bundle context and keeps a reference to the connector map managed by this transport.
     *
     * @param bundleContext
     *            refers to the associated bundle's context so we are able to manipulate this context (i.e. access the service registry)
     * @param localConnectors
     *            map of currently available connectors managed by {@link OSGiAgentTransport} instance.
     */
    public ConnectorTrackerCustomizer(BundleContext bundleContext, ConcurrentMap<String, IOSGiConnectorTransport> localConnectors) {
        context = bundleContext;
        connectors = localConnectors;
    }

    /**
     * If the given object is an instances of {@link OSGiConnectorTransport} it will be added to the connector map.
     *
     */
    @Override
    public final OSGiConnectorTransport addingService(ServiceReference<IOSGiConnectorTransport> serviceReference) {
        // The service may already be gone by the time we ask for it. Returning null tells the
        // ServiceTracker not to track this reference.
        Object o = context.getService(serviceReference);
        if (o == null) {
            return null;
        }
        // The agent registers itself under the same interface, so this tracker sees it too. It is
        // dropped here because it is an OSGiAgentTransport, not an OSGiConnectorTransport.
        if (o instanceof OSGiConnectorTransport) {
            OSGiConnectorTransport service = (OSGiConnectorTransport) o;
            // The key has the form symbolicName_version, for example
            // "org.ellenix.ConnectorBundle_1.0.0". It must equal the OSGi identifier that
            // OSGiAgentTransport.send looks up. A second connector from the same bundle overwrites
            // the first.
            String key =
             serviceReference.getBundle().getSymbolicName() + "_" + serviceReference.getBundle().getVersion();
            connectors.put(key, service);
            logger.info("{} added to connectors for {}", key, service.getClass().getName());
            return service;
        }
        return null;
    }

    /**
     * Given the updated service information, we search for the entry corresponding to identifier derived from the service reference and replace its value.
     */
    @Override
    public final void modifiedService(ServiceReference<IOSGiConnectorTransport> serviceReference, OSGiConnectorTransport service) {
        String key = serviceReference.getBundle().getSymbolicName() + "_" + serviceReference.getBundle().getVersion();
        // Replace only changes an entry that already exists. A service that was never added stays
        // absent.
        connectors.replace(key, service);
        logger.info("{} entry has been updated.", key);
    }

    /**
     * If the service is present in the local connector map it will be removed otherwise we will silently leave the method.
     */
    @Override
    public final void removedService(ServiceReference<IOSGiConnectorTransport> serviceReference, OSGiConnectorTransport service) {
        String key = serviceReference.getBundle().getSymbolicName() + "_" + serviceReference.getBundle().getVersion();
        // The key is rebuilt from the bundle, so removal works even if a different object was
        // stored under it.
        if (connectors.remove(key) != null) {
            logger.info("{} has been removed from connectors.", key);
        }
    }
}
