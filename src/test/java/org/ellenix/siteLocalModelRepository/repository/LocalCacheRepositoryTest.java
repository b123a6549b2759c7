/*
 * Tests LocalCacheRepository against the directory named by the modelrepository.cache.directory
 * system property. The read tests expect /basic/number to be cached already. They also expect
 * /iran/democracy to be absent, and make sure of it by deleting its file first. The write tests
 * clear the target file before saving to a free ID, and expect a duplicate-ID exception for the
 * pre-existing /basic/number. setUp builds a fresh repository for each test, so tests share only
 * the files on disk.
 */
package org.ellenix.siteLocalModelRepository.repository;

import java.io.File;
import java.io.IOException;

import org.ellenix.exceptions.ModelIDExistsAlreadyException;
import org.ellenix.exceptions.ModelNotFoundException;
import org.ellenix.exceptions.RequiredDataMissingException;
import org.ellenix.exceptions.TypeMissingException;
import org.ellenix.services.siteLocalModelRepository.exceptions.InvalidModelRepresentation;
import org.ellenix.services.siteLocalModelRepository.repository.LocalCacheRepository;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

public class LocalCacheRepositoryTest {

	private LocalCacheRepository localRepo;
	/**
	 * Test file paths are built as this path + model ID + ".xml" with no separator added, so the
	 * trailing separator is needed, e.g. "/basic/number" gives "<cache>//basic/number.xml".
	 */
	private String localRepoPath = System.getProperty("modelrepository.cache.directory");

	@Before
	public void setUp() throws Exception {
		// Runs before every test, so no in-memory repository state carries from one test to the
		// next.
		localRepo = new LocalCacheRepository(this.localRepoPath);
	}

	@Test
	public void testGetModel_modelInLocal() {

		String numberModelID = "/basic/number";

		// Test for existing model in the local cache
		try {
			// Passes only if /basic/number is already in the cache; either checked exception
			// becomes a failure with a message rather than a test error.
			Assert.assertNotNull(localRepo.getModel(numberModelID));
		} catch (ModelNotFoundException e) {
			Assert.fail("model " + numberModelID + " was not found");
		} catch (InvalidModelRepresentation e) {
			Assert.fail("The XML representation of model " + numberModelID + "is invalid!");
		}

	}

	@Test(expected = ModelNotFoundException.class)
	public void testGetModel_modelNotExist() throws ModelNotFoundException, InvalidModelRepresentation {

		String modelID = "/iran/democracy";

		// Make sure model does not exist in the local cache
		File modelFile = new File(this.localRepoPath + modelID + ".xml");

		// Deleting first makes the missing-model case hold even if an earlier run left the file
		// behind, so the expected exception can only come from the getModel call below.
		if (modelFile.exists()) {
			modelFile.delete();
		}
		localRepo.getModel(modelID);
	}

	@Test
	public void testSetModel_modelNotExist() {

		String modelId = "/test/alex";

		// Make sure model does not exist in the local cache
		File modelFile = new File(this.localRepoPath + modelId + ".xml");

		// Clearing the file lets reruns succeed, since a second save to /test/alex would otherwise
		// meet an existing ID.
		if (modelFile.exists()) {
			modelFile.delete();
		}

		try {
			localRepo.setModel(modelId, "<something type=\"/basic/text\"> </something>");
		} catch (ModelIDExistsAlreadyException e) {
			Assert.fail("Model already exists in the global repository!");
		} catch (TypeMissingException e) {
			Assert.fail("Type of the model is missing!");
		} catch (IOException e) {
			Assert.fail("There was some error in the server while saving the model!");
		} catch (RequiredDataMissingException e) {
			Assert.fail("Mode name or its description is not provided!");
		}

	}

	/**
	 * ModelIDExistsAlreadyException is declared rather than caught below, so it escapes the method
	 * and satisfies the expected clause; every other checked exception fails the test instead.
	 */
	@Test(expected = ModelIDExistsAlreadyException.class)
	public void testSetModel_modelExists() throws ModelIDExistsAlreadyException {

		String modelId = "/basic/number";

		try {
			localRepo.setModel(modelId, "<something type=\"/basic/text\"> </something>");
		} catch (TypeMissingException e) {
			Assert.fail("Type of the model is missing!");
		} catch (IOException e) {
			Assert.fail("There was some error in the server while saving the model!");
		} catch (RequiredDataMissingException e) {
			Assert.fail("Mode name or its description is not provided!");
		}

	}

}
