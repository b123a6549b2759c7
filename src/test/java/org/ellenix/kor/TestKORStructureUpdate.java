/*
 * Tests how one register's structure updates bring other registers into line with it. Register a
 * builds /A/x/y, and b mirrors its full update. A partial update taken after a version number then
 * carries only the removal of y. A fresh register c, built from the update since version 0, ends
 * with the same net state, and a later full update removes x from b as well.
 */
package org.ellenix.kor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;

import java.util.Arrays;

import org.ellenix.exceptions.NodeNotExistingException;
import org.junit.Test;

/**
 * Structure updates mirrored from one register to others.
 */
public class TestKORStructureUpdate {

	@Test
	public void testMirrorFollowsAdditionsAndNestedDeletions() throws Exception {
		final KnowledgeObjectRegister a = new KnowledgeObjectRegister("A");
		final KnowledgeObjectRegister b = new KnowledgeObjectRegister("B");
		a.addSubtreeFromSerialized("/A/x", "owner", "<x type=\"/t\"><y type=\"/t\"/></x>");
		// b files a's structure under the source id "A"; the mirrored addresses keep a's /A
		// prefix.
		b.addRemoteKORUpdateFromSerialized("A", "system", a.getStructureUpdateXML());
		assertEquals(Arrays.asList("/t"), b.getTypes("/A/x/y", "system"));
		// Version after the additions; the update taken since this number should hold only later
		// changes.
		final long version = a.getStructureVersionID();

		a.removeSubtree("/A/x/y", "owner");
		final String sinceVersion = a.getStructureUpdateXMLSinceID(version);
		// The partial update must not carry x again, only the deletion of y.
		assertFalse(sinceVersion.contains("<x "));
		b.addRemoteKORUpdateFromSerialized("A", "system", sinceVersion);
		assertEquals(Arrays.asList("/t"), b.getTypes("/A/x", "system"));
		// getTypes on a missing address throws NodeNotExistingException, which is how the removal
		// of y is checked.
		assertThrows(NodeNotExistingException.class, () -> b.getTypes("/A/x/y", "system"));

		final KnowledgeObjectRegister c = new KnowledgeObjectRegister("C");
		// From version 0 the update still yields the net state: x exists, and y, added and then
		// removed, does not.
		c.addRemoteKORUpdateFromSerialized("A", "system", a.getStructureUpdateXMLSinceID(0));
		assertEquals(Arrays.asList("/t"), c.getTypes("/A/x", "system"));
		assertThrows(NodeNotExistingException.class, () -> c.getTypes("/A/x/y", "system"));

		a.removeSubtree("/A/x", "owner");
		// b still holds x, so the full update must remove it there, not only describe what a now
		// holds.
		b.addRemoteKORUpdateFromSerialized("A", "system", a.getStructureUpdateXML());
		assertThrows(NodeNotExistingException.class, () -> b.getTypes("/A/x", "system"));
	}
}
