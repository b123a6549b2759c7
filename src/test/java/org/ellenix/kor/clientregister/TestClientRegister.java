/*
 * Exercises ClientRegister against a real KnowledgeObjectRegister, with a fresh register built in
 * setUp before each test. The main test writes each kind of client data through its setter and
 * reads it back. The other tests check three cases: lookups on an unknown client give empty
 * results, TTL counting keeps going for other clients when one counter is not a number, and a set
 * on a locked subtree returns instead of hanging.
 */
package org.ellenix.kor.clientregister;

import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.LinkedList;

import junit.framework.TestCase;

import org.ellenix.kor.KnowledgeObjectRegister;
import org.junit.Before;
import org.junit.Test;

/**
 * Test for the client register.
 *
 */
public class TestClientRegister extends TestCase {

    /**
     * ID of a virtual client/agent.
     */
    public static final String AGENT_ID = "agentId";
    /**
     * Test data for setting.
     */
    public static final String TEST_DATA = "fooBar";
    /**
     * Example KOR version ID.
     */
    public static final Long KOR_ID = 42L;

    private KnowledgeObjectRegister myKOR;
    private ClientRegister myCR;



    @Override
    @Before
    public void setUp() throws Exception {
        myKOR = new KnowledgeObjectRegister("base");
        // The constructor drops any earlier subtree at this root and adds a new root node, so
        // every test starts with no clients.
        myCR = new ClientRegister("clientRegister", myKOR);
    }


    /**
     * Tests the client register.
     *
     * @throws UnknownHostException
     *             if some IP address is not valid
     */
    @Test
    public void test() throws UnknownHostException {

        assertFalse(myCR.containsClient(AGENT_ID));

        // setValue creates the subtree for an unknown client before writing, which is why
        // containsClient turns true afterwards.
        myCR.setKorVersionId(AGENT_ID, KOR_ID);

        // This compares Long references; both sides are boxed through Long.valueOf, whose cache
        // covers 42.
        assertTrue(myCR.getKorVersionId(AGENT_ID) == KOR_ID);

        assertTrue(myCR.containsClient(AGENT_ID));

        myCR.setOsgiId(AGENT_ID, TEST_DATA);

        assertTrue(myCR.getOsgiId(AGENT_ID).equals(TEST_DATA));

        Inet4Address testIPv4 = (Inet4Address) Inet4Address.getByName("192.168.15.4");
        Inet6Address testIPv6 = (Inet6Address) Inet6Address.getByName("2001::affe:dead:beef");

        // printout to check if the correct addresses are generated
        System.out.println(testIPv4 + " huhu " + testIPv6);

        myCR.setTransportIPv4Address(AGENT_ID, testIPv4);
        assertTrue(myCR.getTransportIPv4Address(AGENT_ID).equals(testIPv4));

        myCR.setTransportIPv4BroadcastAddress(AGENT_ID, testIPv4);
        assertTrue(myCR.getTransportIPv4BroadcastAddress(AGENT_ID).equals(testIPv4));

        myCR.setTransportIPv6Address(AGENT_ID, testIPv6);
        assertTrue(myCR.getTransportIPv6Address(AGENT_ID).equals(testIPv6));

        myCR.setTransportIPv6MulticastAddress(AGENT_ID, testIPv6);
        assertTrue(myCR.getTransportIPv6MulticastAddress(AGENT_ID).equals(testIPv6));

        LinkedList<String> supportedProtocolsTest = new LinkedList<String>();
        supportedProtocolsTest.add("wow");
        supportedProtocolsTest.add("foo");
        supportedProtocolsTest.add("bar");
        myCR.setTransportProtocolsSupported(AGENT_ID, supportedProtocolsTest);

        for (String next : supportedProtocolsTest) {
            // Each call re-reads the comma-joined string and splits it, and only membership is
            // checked, not order.
            assertTrue(myCR.getTransportProtocolsSupported(AGENT_ID).contains(next));
        }

        myCR.setTransportTCPPort(AGENT_ID, 123);

        assertTrue(myCR.getTransportTCPPort(AGENT_ID) == 123);

        myCR.setTransportUDPPort(AGENT_ID, 321);

        assertTrue(myCR.getTransportUDPPort(AGENT_ID) == 321);

    }


    public void testMissingEntriesGiveNoError() throws UnknownHostException {
        // getValue returns null here, defaultString turns it into "", and split yields no
        // elements.
        assertTrue(myCR.getTransportProtocolsSupported("unknown").isEmpty());

        Inet4Address ip = (Inet4Address) Inet4Address.getByName("192.168.15.4");
        myCR.setTransportIPv4Address("noPort", ip);
        // No TCP port is stored, so the port lookup gives null, yet getTransportAddress still
        // builds an address from the IPv4 value.
        assertEquals(ip, myCR.getTransportAddress("noPort").getIpAddress());
    }


    public void testTrackingGoesOnPastABadCounter() {
        // Tracking is still off, so this stores the non-numeric counter without a reset.
        myCR.setValue("broken", "/timeSinceLastUpdate", "x");
        myCR.setKorVersionId(AGENT_ID, KOR_ID);
        myCR.enableTTLtracking();
        // The parse error for "broken" is caught and tracking is switched back on in finally, so
        // after two calls only agentId is above 1.
        myCR.incrementAllTTL();
        myCR.incrementAllTTL();
        assertEquals(Arrays.asList(AGENT_ID), myCR.getClientsWithTTLabove(1));
    }


    public void testSetOnALockedEntryEnds() throws Exception {
        myCR.setKorVersionId(AGENT_ID, KOR_ID);
        myKOR.lockSubtree("/clientRegister/" + AGENT_ID, "other");
        Thread setter = new Thread(() -> myCR.setOsgiId(AGENT_ID, TEST_DATA));
        setter.start();
        // setValue stops after at most two attempts, so the thread should end within 5000 ms;
        // isAlive exposes a hang.
        setter.join(5000);
        assertFalse(setter.isAlive());
    }


}
