package org.ellenix.siteLocalModelRepository.repository;

import java.io.File;

import org.ellenix.exceptions.ModelNotFoundException;
import org.ellenix.services.siteLocalModelRepository.repository.ModelRepository;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

public class ModelRepositoryTest {

	private ModelRepository modelRepo;
	private String localRepoPath = System.getProperty("modelrepository.cache.directory");

	@Before
	public void setUp() throws Exception {
		modelRepo = ModelRepository.getInstance();
	}

	@Test
	public void testGetModel_modelInLocal() {

		String numberModelID = "/basic/number";

		// Test for existing model in the local cache
		try {
			// /basic/number must be reachable through the instance returned by getInstance();
			// nothing here creates it.
			Assert.assertNotNull(modelRepo.getModel(numberModelID));
		} catch (ModelNotFoundException e) {
			Assert.fail("model " + numberModelID + " was not found");
			e.printStackTrace();
		}

	}

	@Test
	public void testGetModel_ModelNotInLocalInGlobal() {

		String modelID = "/beite/rahbari";

		// make sure model does not exist in the local cache; remove it if it exists
		File modelFile = new File(this.localRepoPath + "/" + modelID + ".xml");

		// Removing the cached copy means a non-null result cannot come from a leftover local file,
		// so the model must already be in the global repository.
		if (modelFile.exists()) {
			modelFile.delete();
		}

		// Model should be there in the global repository
		// and the getModel method should find and return it
		try {
			Assert.assertNotNull(modelRepo.getModel(modelID));
		} catch (ModelNotFoundException e) {
			Assert.fail("model " + modelID + " was not found");
			e.printStackTrace();
		}

	}

	@Test(expected = ModelNotFoundException.class)
	public void testGetModel_ModelNotExist() throws ModelNotFoundException {

		String modelID = "/iran/democracy";

		// assure model does not exist in the local cache
		File modelFile = new File(this.localRepoPath + "/" + modelID + ".xml");

		// Only the local file is removed, so the expected exception also depends on the ID being
		// absent from the global repository.
		if (modelFile.exists()) {
			modelFile.delete();
		}

		modelRepo.getModel(modelID);
	}

}
