package org.ellenix.siteLocalModelRepository.repository;

import java.io.File;
import java.io.IOException;

import org.ellenix.exceptions.ModelIDExistsAlreadyException;
import org.ellenix.exceptions.ModelNotFoundException;
import org.ellenix.exceptions.RequiredDataMissingException;
import org.ellenix.exceptions.TypeMissingException;
import org.ellenix.exceptions.VslException;
import org.ellenix.services.siteLocalModelRepository.exceptions.IncompatibleModelVersionsException;
import org.ellenix.services.siteLocalModelRepository.exceptions.InvalidModelRepresentation;
import org.ellenix.services.siteLocalModelRepository.repository.LocalCacheRepository;
import org.ellenix.services.siteLocalModelRepository.repository.RemoteHttpRepository;
import org.ellenix.services.siteLocalModelRepository.repository.SiteLocalModelRepository;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

public class SiteLocalModelRepositoryTest {

	private SiteLocalModelRepository siteLocalRepo;
	private String localRepoPath = System.getProperty("modelrepository.cache.directory");
	/**
	 * Every test depends on what the local cache directory and the remote server hold before it
	 * runs.
	 */
	private String remoteRepoPath = System.getProperty("modelrepository.remote.url");

	@Before
	public void setUp() throws Exception {
		siteLocalRepo = new SiteLocalModelRepository(this.localRepoPath, this.remoteRepoPath);
	}

	@Test
	public void testGetModel_modelInLocal() {

		String numberModelID = "/basic/number";

		// Test for existing model in the local cache
		try {
			// /basic/number must already be in the local cache directory.
			Assert.assertNotNull(siteLocalRepo.getModel(numberModelID));
		} catch (ModelNotFoundException e) {
			Assert.fail("Model " + numberModelID + " was not found");
		} catch (InvalidModelRepresentation e) {
			Assert.fail("The XML representation of model " + numberModelID + "is invalid!");
		} catch (IncompatibleModelVersionsException e) {
			Assert.fail("Model " + numberModelID + " was not found");
		} catch (VslException e) {
			// This should never happen
			Assert.fail(e.getMessage());
		}
	}

	@Test
	public void testGetModel_modelInRemote() throws IOException {

		// this model should already exist in the remote repository
		String modelID = "onlyInGlobal";

		// Test for a model that exists only in the remote repository
		try {
			// "onlyInGlobal" has no leading slash. It must be on the remote server but not in the
			// local cache when the test starts, and the cleanup below restores that state.
			Assert.assertNotNull(siteLocalRepo.getModel(modelID));
		} catch (ModelNotFoundException e) {
			Assert.fail("Model " + modelID + " was not found!");
		} catch (InvalidModelRepresentation e) {
			Assert.fail("The XML representation of model " + modelID + "is invalid!");
		} catch (IncompatibleModelVersionsException e) {
			Assert.fail("Model " + modelID + " could not be saved in the local cache!");
		} catch (VslException e) {
			// This should never happen
			Assert.fail(e.getMessage());
		}

		// After this getModel method, the model should have been saved in the
		// local repository. Therefore we remove it now from the local cache
		LocalCacheRepository localCache = new LocalCacheRepository(this.localRepoPath);
		// If an assertion above fails, this cleanup is skipped and the cached copy stays behind.
		// Rethrowing as IOException fails the run with instructions to remove it by hand.
		try {
			localCache.removeModel(modelID);
		} catch (IOException e) {
			throw new IOException("The test did not actually fail! But model " + modelID
					+ " was not removed from the local cache which would cause problem for future runs of this test. "
							+ "Please remove it manually!");
		}
	}

	@Test(expected = ModelNotFoundException.class)
	public void testGetModel_modelNotExist() throws ModelNotFoundException {

		String modelID = "/iran/democracy";

		// Make sure model does not exist in the local cache
		File modelFile = new File(this.localRepoPath + modelID + ".xml");

		// Only the local file is removed; the remote server must not hold this ID either.
		if (modelFile.exists()) {
			modelFile.delete();
		}

		// We should get a ModelNotFound exception here.
		// Any other exception probably means that the test is not being run in
		// the desired context. The model might exist in the global repository
		// already or alternately was not deleted completely from the local
		// cache
		try {
			siteLocalRepo.getModel(modelID);
		} catch (InvalidModelRepresentation e) {
			Assert.fail("Model " + modelID + " was found while it does not exist in any repository!"
					+ "To make sure that this test runs in the desired context, please remove model " + modelID
					+ " from the remote(global) repository, if it is already there!");
		} catch (IncompatibleModelVersionsException e) {
			Assert.fail("Model " + modelID + " was found while it does not exist in any repository!"
					+ "To make sure that this test runs in the desired context, please remove model " + modelID
					+ " from the remote(global) repository, if it is already there!");
		} catch (VslException e) {
			// This should never happen
			Assert.fail(e.getMessage());
		}
	}

	@Test
	public void testSetModel_modelNotExist() {

		String modelId = "/test/sam";

		// Make sure model does not exist in the local cache
		File modelFile = new File(this.localRepoPath + modelId + ".xml");

		// Only the local file is removed. A ModelIDExistsAlreadyException fails this test, so it
		// passes only while /test/sam is also missing remotely, where other tests in this package
		// create it.
		if (modelFile.exists()) {
			modelFile.delete();
		}

		try {
			siteLocalRepo.setModel(modelId, "<something type=\"/basic/text\"> </something>");
		} catch (ModelIDExistsAlreadyException e) {
			Assert.fail("Model already exists in the global or local repository!");
		} catch (TypeMissingException e) {
			Assert.fail("Type of the model is missing!");
		} catch (IOException e) {
			Assert.fail("There was some error in the server while saving the model!");
		} catch (RequiredDataMissingException e) {
			Assert.fail("Mode name or its description is not provided!");
		} catch (VslException e) {
			// This should never happen
			Assert.fail(e.getMessage());
		}

		// Getting the model here will result in an exception if setting the
		// model failed.
		LocalCacheRepository localCache = new LocalCacheRepository(this.localRepoPath);
		try {
			// A separate LocalCacheRepository on the same path reads the model back, confirming
			// that setModel wrote it to the cache directory and did not just return normally.
			Assert.assertNotNull(localCache.getModel(modelId));
		} catch (ModelNotFoundException e) {
			Assert.fail("Model " + modelId + " was not set in the local cache repository!");
		} catch (InvalidModelRepresentation e) {
			Assert.fail("Model " + modelId + " was not set correctly in the local cache repository!");
		}

	}

	@Test(expected = ModelIDExistsAlreadyException.class)
	public void testSetModel_modelExistsOnlyInRemoteRepo() throws ModelIDExistsAlreadyException {

		String modelId = "/test/sam";

		// Create the model in the global repository, if it is not already there
		RemoteHttpRepository remoteRepo = new RemoteHttpRepository(this.remoteRepoPath);

		// Creating /test/sam only when missing keeps reruns repeatable. The local cache file is
		// not removed, so a local copy may exist as well.
		if (!remoteRepo.modelExists(modelId)) {
			try {
				// ModelIDExistsAlreadyException is not caught here; if raised, it satisfies the
				// expected exception before siteLocalRepo is called.
				remoteRepo.setModel(modelId, "<something type=\"/basic/text\"> </something>");
			} catch (TypeMissingException | IOException | RequiredDataMissingException e) {
				Assert.fail(
						"Could not create the test model in the remote repository, even though it does not exist there!");
			}
		}

		// The other checked exceptions become assertion failures, so the expected exception must
		// come from one of the setModel calls.
		try {
			siteLocalRepo.setModel(modelId, "<something type=\"/basic/text\"> </something>");
		} catch (TypeMissingException e) {
			Assert.fail("Type of the model is missing!");
		} catch (IOException e) {
			Assert.fail("There was some error in the server while saving the model!");
		} catch (RequiredDataMissingException e) {
			Assert.fail("Mode name or its description is not provided!");
		} catch (VslException e) {
			// This should never happen
			Assert.fail(e.getMessage());
		}

	}

	@Test(expected = ModelIDExistsAlreadyException.class)
	public void testSetModel_modelExistsOnlyInLocalCache() throws ModelIDExistsAlreadyException {

		String modelId = "/test/alex";

		// Create the model in the local repository, if it is not already there
		LocalCacheRepository localCache = new LocalCacheRepository(this.localRepoPath);

		// LocalCacheRepositoryTest deletes /test/alex, so this test creates it when missing
		// instead of assuming it is present.
		if (!localCache.modelExists(modelId)) {
			try {
				// As above, a ModelIDExistsAlreadyException from this setup call propagates and
				// satisfies the expected exception without reaching siteLocalRepo.
				localCache.setModel(modelId, "<something type=\"/basic/text\"> </something>");
			} catch (TypeMissingException | IOException | RequiredDataMissingException e) {
				Assert.fail(
						"Could not create the test model in the local cache, even though it does not exist there!");
			}
		}

		try {
			siteLocalRepo.setModel(modelId, "<something type=\"/basic/text\"> </something>");
		} catch (TypeMissingException e) {
			Assert.fail("Type of the model is missing!");
		} catch (IOException e) {
			Assert.fail("There was some error in the server while saving the model!");
		} catch (RequiredDataMissingException e) {
			Assert.fail("Mode name or its description is not provided!");
		} catch (VslException e) {
			// This should never happen
			Assert.fail(e.getMessage());
		}

	}

}
