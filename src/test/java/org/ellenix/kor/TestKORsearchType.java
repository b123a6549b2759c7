/*
 * Builds a register rooted at "foo", loads three serialized subtrees under the empty address, and
 * checks getAccessibleAddressesOfType against them. The checks cover a type given in a
 * comma-separated list, matches nested at different depths, an unknown type, and types that
 * contain slashes.
 */
package org.ellenix.kor;

import java.util.List;

import junit.framework.TestCase;

import org.junit.Before;
import org.junit.Test;

public class TestKORsearchType extends TestCase {

	private KnowledgeObjectRegister myKOR;

	/**
	 * Setup a testing tree.
	 */
	@Override
	@Before
	public void setUp() throws Exception {

		myKOR = new KnowledgeObjectRegister("foo");

		// Type t2 sits on n_1_1 (one of three comma-separated types), n_1_1_1_1 and n_1_2_1_1,
		// which gives the three matches asserted later.
		myKOR.addSubtreeFromSerialized(
				"",
				"testID",
				"<n_1 type=\"t1\">" + 
				"23"
				+ "<n_1_1 type=\"t2, ignore/deep1, ignore/deep2\">"
				+ "<n_1_1_1 type=\"t3\">"
				+ "42"
				+ "<n_1_1_1_1 type=\"t2\">" + 

				"</n_1_1_1_1></n_1_1_1></n_1_1>" + "<n_1_2 type=\"t4\">"
				+ "<n_1_2_1 type=\"t5\">" + 

				"<n_1_2_1_1 type=\"t2\">" + 

				"</n_1_2_1_1></n_1_2_1></n_1_2></n_1>");

		myKOR.addSubtreeFromSerialized("", "testID", "<foo type=\"/a/b/f/g\"></foo>");

		myKOR.addSubtreeFromSerialized("", "testID", "<bar type=\"/a/b\"><foobar type=\"a/c\"></foobar></bar>");

		
		System.out.println(myKOR);

	}

	/**
	 * Test valid getNodesOfType calls with 'reasonable' arguments.
	 */
	@Test
	public void testGetNodesOfType() {

		List<String> result1 = null;
		List<String> result2 = null;
		List<String> result3 = null;
		
		
		// Here "ignore/deep2" is passed as the ID and "testID" as the type; the result is printed
		// and not asserted.
		System.out.println("result: "+myKOR.getAccessibleAddressesOfType("", "ignore/deep2", "testID"));
		
		result1 = myKOR.getAccessibleAddressesOfType("","testID", "t2");
		System.out.println("R1: "+result1);

		
		result2 = myKOR.getAccessibleAddressesOfType("","testID", "t5");
		System.out.println("R2: "+result2);

		result3 = myKOR.getAccessibleAddressesOfType("","testID", "t55");
		System.out.println("R3: "+result3);

		
		assertTrue(result1.size() == 3);

		// t5 appears only on n_1_2_1, so its address is the first and only match.
		assertTrue(result2.get(0).equals("/n_1/n_1_2/n_1_2_1"));

		assertTrue(result3.isEmpty());
		
		List<String> result = null;
		result = myKOR.getAccessibleAddressesOfType("","testID", "/a/b/f/g");
		
		assertTrue(result.size()== 1);
		assertTrue(result.get(0).equals("/foo"));
		
		
		// "/a/b" matches only /bar and not /foo, whose type is "/a/b/f/g", so a type that begins
		// with the query does not count.
		result = myKOR.getAccessibleAddressesOfType("","testID", "/a/b");
		assertTrue(result.size()== 1);
		assertTrue(result.get(0).equals("/bar"));
	}

}
