/*
 * JUnit tests on lock expiry in the knowledge object register of the Core singleton. Before each
 * test, setUp fetches the core and its register and sets the shared address to the agent id plus
 * "/test". One test checks that a lock held by a random id holds and is gone after the timeout. A
 * second checks that a lock taken with id "system" is reported unlocked at once. A third staggers
 * two locks and checks that they expire independently. Each timing test sleeps past LOCK_TIMEOUT,
 * so the tests run for over ten seconds.
 */
package org.ellenix.services;

import java.io.IOException;
import java.util.UUID;

import junit.framework.TestCase;

import org.ellenix.core.Core;
import org.ellenix.kor.IKnowledgeObjectRegister;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class TestLockTimeout extends TestCase {
    // lock timeout in milliseconds expected by these tests
    private static final int LOCK_TIMEOUT = 10000;
    private static Core core;
    private static String address;
    private IKnowledgeObjectRegister kor;

    @Override
    @Before
    public void setUp() throws IOException {
        core = Core.getInstance();
        kor = core.getKor();

        address = core.getMyAgentID() + "/test";

    }

    @Override
    @After
    public void tearDown() throws InterruptedException {
        if (core != null) {
        }
    }

    @Test
    public void testLockTimeoutRandomId() {

        // A random id with the dashes removed gives each run a fresh lock owner.
        String id = UUID.randomUUID().toString().replaceAll("-", "");

        try {
            kor.addSubtreeFromModelID(address, "/basic/number", id);
            kor.lockSubtree(address, id);

            assertTrue(kor.isLocked(address, id));

            // Sleeps 10500 ms, so the lock must lapse within 500 ms of LOCK_TIMEOUT.
            Thread.sleep(LOCK_TIMEOUT + 500);
            assertFalse(kor.isLocked(address, id));

        } catch (Exception e) {
            // Any exception becomes a test failure carrying its message.
            fail(e.getMessage());
        }
    }

    @Test
    public void testLockTimeoutSystemId() {

        String id = "system";
        try {
            kor.addSubtreeFromModelID(address, "/basic/number", id);
            kor.lockSubtree(address, id);

            // Checked right after locking: with id "system" the lock is expected not to be
            // reported as held.
            assertFalse(kor.isLocked(address, id));

        } catch (Exception e) {
            fail(e.getMessage());
        }
    }

    @Test
    public void testLockTimeoutMultipleLocks() {

        String id1 = UUID.randomUUID().toString().replaceAll("-", "");
        String id2 = UUID.randomUUID().toString().replaceAll("-", "");

        // Separate random addresses keep the two locks on unrelated nodes.
        String address1 = core.getMyAgentID() + "/" + id1;
        String address2 = core.getMyAgentID() + "/" + id2;

        try {
            kor.addNode(address1, "/basic/number", id1);
            kor.addNode(address2, "/basic/number", id2);

            kor.lockSubtree(address1, id1);
            assertTrue(kor.isLocked(address1, id1));

            // Staggers the locks: 250 ms short of LOCK_TIMEOUT later, lock one is about 10750 ms
            // old and expired, while lock two is about 9750 ms old and still expected held.
            Thread.sleep(1000);

            kor.lockSubtree(address2, id2);

            Thread.sleep(LOCK_TIMEOUT - 250);

            assertTrue(kor.isLocked(address2, id2));
            assertFalse(kor.isLocked(address1, id1));

        } catch (Exception e) {
            fail(e.getMessage());
        }
    }
}
