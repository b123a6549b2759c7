/*
 * Checks that a KnowledgeChangeNotification reports as many addresses as the last list passed to
 * setChangedAddress. It also checks that these addresses survive a serialize and deserialize round
 * trip through the static MessageHandler methods.
 */
package org.ellenix.messaging;

import java.util.LinkedList;

import junit.framework.TestCase;

import org.ellenix.messagehandler.MessageHandler;
import org.ellenix.messaging.types.KnowledgeChangeNotification;
import org.junit.Before;
import org.junit.Test;

public class TestKnowledgeChangeNotification extends TestCase {
    private KnowledgeChangeNotification myKnowledgeChangeNotification;

    @Before
    @Override
    public void setUp() throws Exception {
        myKnowledgeChangeNotification = new KnowledgeChangeNotification();
    }

    @Test
    public void test() {
        LinkedList<String> theAddresses = new LinkedList<String>();
        theAddresses.add("address1");
        myKnowledgeChangeNotification.setChangedAddress(theAddresses);
        assertTrue(myKnowledgeChangeNotification.getAddresses().size() == 1);

        theAddresses = new LinkedList<String>();
        theAddresses.add("address1");
        theAddresses.add("address2");
        theAddresses.add("address3");
        // The three-element list has not been passed in yet, so the notification still reports the
        // single address set before.
        assertTrue(myKnowledgeChangeNotification.getAddresses().size() == 1);
        myKnowledgeChangeNotification.setChangedAddress(theAddresses);
        assertTrue(myKnowledgeChangeNotification.getAddresses().size() == 3);

        // No transport or dispatcher is involved; the round trip runs directly through the static
        // serialization methods.
        Message deSerializedMessage = MessageHandler
                .deserializeFromByteArray(MessageHandler
                        .serializeToByteArray(myKnowledgeChangeNotification));
        assertTrue(deSerializedMessage instanceof KnowledgeChangeNotification);
        assertTrue(myKnowledgeChangeNotification.getAddresses().size() == ((KnowledgeChangeNotification) deSerializedMessage)
                .getAddresses().size());
        // Index 2 is the last of the three entries, so both sides are compared on address3.
        assertTrue(myKnowledgeChangeNotification.getAddresses().get(2)
                .equals(((KnowledgeChangeNotification) deSerializedMessage)
                        .getAddresses().get(2)));
    }

}
