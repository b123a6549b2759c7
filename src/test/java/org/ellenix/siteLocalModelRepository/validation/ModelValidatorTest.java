/*
 * Exercises the model validator against a site-local repository: each test passes an XML model
 * string for "/example/myModel", the repository and a true flag to validate, then expects either
 * no exception or a ModelValidationException. The shared fields build the validator and a
 * repository from system properties, so those properties must be set before the class is
 * instantiated. The list tests first register a "/test/testList" list type with 2 to 10 entries,
 * tolerating that it already exists, then validate a child whose entry bounds are compared against
 * it. Any other checked exception turns into a test failure through Assert.fail.
 */
package org.ellenix.siteLocalModelRepository.validation;

import java.io.IOException;

import org.ellenix.exceptions.ChildLockedException;
import org.ellenix.exceptions.ModelIDExistsAlreadyException;
import org.ellenix.exceptions.NoPermissionException;
import org.ellenix.exceptions.NodeLockedException;
import org.ellenix.exceptions.NodeNotExistingException;
import org.ellenix.exceptions.ParentLockedException;
import org.ellenix.exceptions.ParentNotExistingException;
import org.ellenix.exceptions.RequiredDataMissingException;
import org.ellenix.exceptions.TypeMissingException;
import org.ellenix.exceptions.VslException;
import org.ellenix.services.siteLocalModelRepository.exceptions.IncompatibleModelVersionsException;
import org.ellenix.services.siteLocalModelRepository.exceptions.InvalidModelRepresentation;
import org.ellenix.services.siteLocalModelRepository.exceptions.ModelValidationException;
import org.ellenix.services.siteLocalModelRepository.repository.IModelRepository;
import org.ellenix.services.siteLocalModelRepository.repository.SiteLocalModelRepository;
import org.ellenix.services.siteLocalModelRepository.validation.ModelValidator;
import org.junit.Assert;
import org.junit.Test;

public class ModelValidatorTest {

	private ModelValidator mValidator = ModelValidator.getInstance();
	/**
	 * Both paths come from JVM system properties; when a property is unset, getProperty yields
	 * null and that null is handed to the repository constructor.
	 */
	private String localRepoPath = System.getProperty("modelrepository.cache.directory");
	private String remoteRepoPath = System.getProperty("modelrepository.remote.url");
	/**
	 * JUnit 4 creates a new test instance per test method, so this repository is constructed again
	 * for each test; the list tests write into it through setModel.
	 */
	private IModelRepository modelRepository = new SiteLocalModelRepository(localRepoPath, remoteRepoPath);

	@Test
	public void testDerived() {
		try {
			// A /derived/boolean node holding 1 must be accepted; every listed exception,
			// including ModelValidationException, fails the test.
			mValidator.validate("/example/myModel", "<model><testboolean type=\"/derived/boolean\">1</testboolean></model>",
					modelRepository, true);
		} catch (ParentNotExistingException | NodeLockedException | NoPermissionException | RequiredDataMissingException | NodeNotExistingException
				| ChildLockedException | ParentLockedException | InvalidModelRepresentation | IncompatibleModelVersionsException | ModelValidationException e) {
			Assert.fail(e.getMessage());
		}
	}

	@Test
	public void testCorrectBounds() {
		try {
			// Minimum 12, maximum 200 and value 35 must pass for /derived/byte; the lower and
			// upper bound tests below each change exactly one of these bounds, so their failure
			// points at that bound.
			mValidator.validate("/example/myModel",
					"<model><testInt type=\"/derived/byte\" minimumValue=\"12\" maximumValue=\"200\">35</testInt></model>", modelRepository, true);
		} catch (ParentNotExistingException | NodeLockedException | NoPermissionException | RequiredDataMissingException | NodeNotExistingException
				| ChildLockedException | ParentLockedException | InvalidModelRepresentation | IncompatibleModelVersionsException | ModelValidationException e) {
			Assert.fail(e.getMessage());
		}
	}

	/**
	 * ModelValidationException is left out of the catch list so it escapes to the expected
	 * attribute; if validate returns normally, JUnit marks the test as failed.
	 */
	@Test(expected = ModelValidationException.class)
	public void testIncorrectBounds() throws ModelValidationException {
		try {
			// Minimum 10 is greater than maximum 9 on /basic/number, an inverted range that must
			// be rejected even though the node has no value.
			mValidator.validate("/example/myModel",
					"<model><testInt type=\"/basic/number\" minimumValue=\"10\" maximumValue=\"9\"></testInt></model>", modelRepository, true);
		} catch (ParentNotExistingException | NodeLockedException | NoPermissionException | RequiredDataMissingException | NodeNotExistingException
				| ChildLockedException | ParentLockedException | InvalidModelRepresentation | IncompatibleModelVersionsException e) {
			Assert.fail(e.getMessage());
		}
	}

	@Test(expected = ModelValidationException.class)
	public void testIncorrectLowerBound() throws ModelValidationException {
		try {
			// Identical to the correct case except minimumValue is -1 instead of 12, so the
			// rejection comes from the lower bound.
			mValidator.validate("/example/myModel",
					"<model><testInt type=\"/derived/byte\" minimumValue=\"-1\" maximumValue=\"200\">35</testInt></model>", modelRepository, true);
		} catch (ParentNotExistingException | NodeLockedException | NoPermissionException | RequiredDataMissingException | NodeNotExistingException
				| ChildLockedException | ParentLockedException | InvalidModelRepresentation | IncompatibleModelVersionsException e) {
			Assert.fail(e.getMessage());
		}
	}

	@Test(expected = ModelValidationException.class)
	public void testIncorrectUpperBound() throws ModelValidationException {
		try {
			// Identical to the correct case except maximumValue is 300 instead of 200, so the
			// rejection comes from the upper bound.
			mValidator.validate("/example/myModel", "<model><testInt type=\"/derived/byte\" minimumValue=\"10\" maximumValue=\"300\">35</testInt></model>",
					modelRepository, true);
		} catch (ParentNotExistingException | NodeLockedException | NoPermissionException | RequiredDataMissingException | NodeNotExistingException
				| ChildLockedException | ParentLockedException | InvalidModelRepresentation | IncompatibleModelVersionsException e) {
			Assert.fail(e.getMessage());
		}
	}

	@Test(expected = ModelValidationException.class)
	public void testIncorrectDefaultValueInt() throws ModelValidationException {
		try {
			// No bounds are declared here; the value 300 alone must make /derived/byte validation
			// fail.
			mValidator.validate("/example/myModel", "<model><testInt type=\"/derived/byte\" >300</testInt></model>", modelRepository, true);
		} catch (ParentNotExistingException | NodeLockedException | NoPermissionException | RequiredDataMissingException | NodeNotExistingException
				| ChildLockedException | ParentLockedException | InvalidModelRepresentation | IncompatibleModelVersionsException e) {
			Assert.fail(e.getMessage());
		}
	}

	@Test
	public void testCorrectBoundariesList() {
		try {
			// Registers the list type with 2 to 10 entries; ModelIDExistsAlreadyException is
			// swallowed so a type left by an earlier test or run is reused, while every other
			// failure aborts the test.
			modelRepository.setModel("/test/testList", "<model type=\"/basic/list\" minimumEntries=\"2\" maximumEntries=\"10\"></model>");
		} catch (IOException | TypeMissingException | RequiredDataMissingException e1) {
			Assert.fail(e1.getMessage());
		} catch (ModelIDExistsAlreadyException e) {
			
		} catch (VslException e) {
			Assert.fail(e.getMessage());
		}
		try {
			// The child narrows the entry range to 4 to 8, inside the type's 2 to 10, so
			// validation must succeed.
			mValidator.validate("/example/myModel",
					"<model><test type=\"/test/testList\" minimumEntries=\"4\" maximumEntries=\"8\"></test></model>", modelRepository, true);
		} catch (ParentNotExistingException | NodeLockedException | NoPermissionException | RequiredDataMissingException | NodeNotExistingException
				| ChildLockedException | ParentLockedException | InvalidModelRepresentation | IncompatibleModelVersionsException | ModelValidationException e) {
			Assert.fail(e.getMessage());
		}
	}
	
	@Test(expected = ModelValidationException.class)
	public void testIncorrectMinEntries() throws ModelValidationException {
		try {
			modelRepository.setModel("/test/testList", "<model type=\"/basic/list\" minimumEntries=\"2\" maximumEntries=\"10\"></model>");
		} catch (IOException | TypeMissingException | RequiredDataMissingException e1) {
			Assert.fail(e1.getMessage());
		} catch (ModelIDExistsAlreadyException e) {
			
		} catch (VslException e) {
			Assert.fail(e.getMessage());
		}
		try {
			// minimumEntries 1 falls below the type's minimum of 2 while maximum 8 stays inside,
			// so only the lower limit can trigger the expected exception.
			mValidator.validate("/example/myModel",
					"<model><test type=\"/test/testList\" minimumEntries=\"1\" maximumEntries=\"8\"></test></model>", modelRepository, true);
		} catch (ParentNotExistingException | NodeLockedException | NoPermissionException | RequiredDataMissingException | NodeNotExistingException
				| ChildLockedException | ParentLockedException | InvalidModelRepresentation | IncompatibleModelVersionsException e) {
			Assert.fail(e.getMessage());
		}
	}
	
	@Test(expected = ModelValidationException.class)
	public void testIncorrectMaxEntries() throws ModelValidationException {
		try {
			modelRepository.setModel("/test/testList", "<model type=\"/basic/list\" minimumEntries=\"2\" maximumEntries=\"10\"></model>");
		} catch (IOException | TypeMissingException | RequiredDataMissingException e1) {
			Assert.fail(e1.getMessage());
		} catch (ModelIDExistsAlreadyException e) {
			
		} catch (VslException e) {
			Assert.fail(e.getMessage());
		}
		try {
			// maximumEntries 11 exceeds the type's maximum of 10 while minimum 3 stays inside 2 to
			// 10, isolating the upper limit.
			mValidator.validate("/example/myModel",
					"<model><test type=\"/test/testList\" minimumEntries=\"3\" maximumEntries=\"11\"></test></model>", modelRepository, true);
		} catch (ParentNotExistingException | NodeLockedException | NoPermissionException | RequiredDataMissingException | NodeNotExistingException
				| ChildLockedException | ParentLockedException | InvalidModelRepresentation | IncompatibleModelVersionsException e) {
			Assert.fail(e.getMessage());
		}
	}
}
