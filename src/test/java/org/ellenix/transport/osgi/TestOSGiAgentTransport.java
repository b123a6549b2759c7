package org.ellenix.transport.osgi;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.ServiceLoader;
import java.util.jar.Attributes;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import junit.framework.TestCase;

import org.ellenix.messaging.Message;
import org.ellenix.messaging.MockMessage;
import org.ellenix.transport.MockListener;
import org.ellenix.transport.TransportAddress;
import org.junit.Before;
import org.junit.Test;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleException;
import org.osgi.framework.launch.Framework;
import org.osgi.framework.launch.FrameworkFactory;

/**
 * Collection of test cases for the {@link OSGiAgentTransport} class.
 */
public class TestOSGiAgentTransport extends TestCase {
    
    /**
     * Bundle context of the main OSGi instance.
     */
    private BundleContext systemContext;
            
    /**
     * List of handles of all bundles that have been installed by this test.
     */
    private List<Bundle> installedBundles;
    
    /**
     * Bundle handle of agent component
     */
    private Bundle agent;
    
    /**
     * Bundle handle of connector component.
     */
    private Bundle connector;
    
    /**
     * Framework instance which manages all the bundles used for testing. This frameworks will be assembled in setUp() and stopped at the end of the individual tests. 
     */
    private Framework framework;
    
    /**
     * Path to the plugins to be used by this test.
     */
    private final String pluginBase = new String("file:"+System.getProperty("user.dir")+"/target/");
    
    /**
     * Factory which is used to create all frameworks in this test case.
     */
    private static FrameworkFactory frameworkFactory = ServiceLoader.load(FrameworkFactory.class).iterator().next();
      
    @Override
    @Before
    public void setUp() throws Exception {  
        Map<String, String> props = new HashMap<String,String>();
        props.put("consoleLog", "console");
        props.put("org.eclipse.jdt.launching.SOURCE_PATH_PROVIDER", "org.eclipse.pde.ui.workbenchClasspathProvider");
        props.put("org.eclipse.jdt.launching.VM_ARGUMENTS", "-Declipse.ignoreApp=true -Dosgi.noShutdown=true");
        props.put("org.osgi.framework.storage.clean","true");
        props.put("org.osgi.framework.storage", System.getProperty("user.dir") + "/target/felix-cache");
        framework = frameworkFactory.newFramework(props);
        framework.start();
        systemContext = framework.getBundleContext();
        // Bundles are installed only after start, because systemContext comes from the started
        // framework.
        initiateBundles();
    }
    

    /**
     * Basic test verifies correct behavior in case both {@link OSGiAgentTransport} and {@link OSGiConnectorTransport} are used.
     */
    @Test
    public void test() {        
        // The agent is created first because the connector constructor throws when no agent is in
        // the registry.
        OSGiAgentTransport at = new OSGiAgentTransport(agent.getBundleContext());
        MockListener listener = new MockListener();
        OSGiConnectorTransport ct = new OSGiConnectorTransport(listener, connector.getBundleContext());
        Message msg = new MockMessage();
        try {
            // This must equal the connector bundle's symbolicName_version, because that is the key
            // the agent's map uses.
            TransportAddress destination = new TransportAddress("org.ellenix.ConnectorBundle_1.0.0");
            msg.setDestinationAddress(destination);
            at.send(msg);
                      
            // Agent sends run on a thread pool, so the test waits before checking the listener.
            // The assertion can fail if delivery takes longer than this.
            Thread.sleep(100);
            assertTrue( listener.payload != null );
            // Messages from the agent carry the agent bundle's address as their sender.
            assertTrue( listener.getLastSender().toString().equals("[ osgi:org.ellenix.AgentBundle_1.0.0]"));
            // The same mock listener is reused, so both directions can be checked against one
            // recorded sender.
            at.registerReceiveCallBack(listener);
            ct.send(msg);
            // No wait is needed here because the connector calls the agent synchronously.
            assertTrue( listener.getLastSender().toString().equals("[ osgi:org.ellenix.ConnectorBundle_1.0.0]"));
            framework.stop();
        }
        catch (NullPointerException e) {
            throw e;
        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (BundleException e) {
            e.printStackTrace();
        }
    }
    /**
     * All installs and starts share one try block. A failed install skips every later bundle and
     * all starts, and the test then runs with null bundle handles.
     */
    private void initiateBundles() {
        installedBundles = new LinkedList<Bundle>();
        try {
            buildBundle("org.ellenix.AgentBundle");
            buildBundle("org.ellenix.ConnectorBundle");
            agent = systemContext.installBundle(pluginBase + "org.ellenix.AgentBundle_1.0.0.jar");
            installedBundles.add(agent);
            // The destination in test() assumes this bundle's symbolic name and version combine to
            // org.ellenix.ConnectorBundle_1.0.0.
            connector = systemContext.installBundle(pluginBase + "org.ellenix.ConnectorBundle_1.0.0.jar");
            installedBundles.add(connector);
        
            // fragments cannot be started on their own
            for (Bundle bundle: installedBundles) {
                // Bundles are started in installation order, after all of them are installed, so
                // each start can resolve against the rest.
                if (bundle.getHeaders().get("Fragment-Host") == null) {
                    bundle.start();
                }
            }
        } catch (BundleException | IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes an empty bundle with the given symbolic name and version 1.0.0 to the plugin folder.
     */
    private void buildBundle(String symbolicName) throws IOException {
        Manifest manifest = new Manifest();
        manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
        manifest.getMainAttributes().putValue("Bundle-ManifestVersion", "2");
        manifest.getMainAttributes().putValue("Bundle-SymbolicName", symbolicName);
        manifest.getMainAttributes().putValue("Bundle-Version", "1.0.0");
        new JarOutputStream(new FileOutputStream(System.getProperty("user.dir") + "/target/" + symbolicName + "_1.0.0.jar"), manifest).close();
    }
}
