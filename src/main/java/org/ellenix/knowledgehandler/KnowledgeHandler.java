/*
 * Keeps one process-wide knowledge object register behind a lazily created singleton. The first
 * call to getInstance must pass the root node name. Later calls, with or without a name, return
 * that same instance, and shutdown passes on to the register.
 */
package org.ellenix.knowledgehandler;

import org.ellenix.kor.IKnowledgeObjectRegister;
import org.ellenix.kor.KnowledgeObjectRegister;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class KnowledgeHandler {

    private static final Logger LOGGER = LoggerFactory
            .getLogger(KnowledgeHandler.class);
    public static final String HANDLER_ID = "_KnowledgeHandler";

    private static KnowledgeHandler instance = null;

    private final IKnowledgeObjectRegister kor;

    private KnowledgeHandler(final String myKorRootNodeName) {
        this.kor = new KnowledgeObjectRegister(myKorRootNodeName);
    }

    /**
     * Throws until the one-argument form has created the instance.
     */
    public static synchronized KnowledgeHandler getInstance() {
        if (instance == null) {
            throw new RuntimeException(
                    "You must call getInstance with parameter first!");
        }
        return instance;
    }

    public static synchronized KnowledgeHandler getInstance(
            final String myKorRootNodeName) {
        // Both overloads lock the class, so concurrent first calls build only one register. A
        // different root name given on a later call is ignored.
        if (instance == null) {
            instance = new KnowledgeHandler(myKorRootNodeName);
            LOGGER.trace("KnowledgeHandler instance created.");
        }

        return instance;
    }

    public void shutdown() {
        if (this.kor != null) {
            this.kor.shutdown();
        }
    }

    public IKnowledgeObjectRegister getKor() {
        return this.kor;
    }

}
