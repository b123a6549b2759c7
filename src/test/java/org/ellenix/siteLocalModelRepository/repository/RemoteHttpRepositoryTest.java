/*
 * Tests RemoteHttpRepository against the server whose URL comes from the
 * modelrepository.remote.url system property, so a reachable server holding the expected models is
 * required. The read tests expect /basic/number to exist remotely and /iran/democracy not to. No
 * test removes a remote model beforehand, so the missing case rests on the server's contents
 * alone. The write tests expect /test/sam to be accepted and /basic/number to be rejected as a
 * duplicate.
 */
package org.ellenix.siteLocalModelRepository.repository;

import java.io.IOException;

import org.ellenix.exceptions.ModelIDExistsAlreadyException;
import org.ellenix.exceptions.ModelNotFoundException;
import org.ellenix.exceptions.RequiredDataMissingException;
import org.ellenix.exceptions.TypeMissingException;
import org.ellenix.services.siteLocalModelRepository.exceptions.InvalidModelRepresentation;
import org.ellenix.services.siteLocalModelRepository.repository.RemoteHttpRepository;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

public class RemoteHttpRepositoryTest {

	private RemoteHttpRepository remoteRepo;

	@Before
	public void setUp() throws Exception {
		// The property is read before every test, so each test gets a new client built from its
		// current value.
		remoteRepo = new RemoteHttpRepository(System.getProperty("modelrepository.remote.url"));
	}

	@Test
	public void testGetModel_modelInRemote() {

		String numberModelID = "/basic/number";

		// Test for existing model in the remote repository
		try {
			Assert.assertNotNull(remoteRepo.getModel(numberModelID));
		} catch (ModelNotFoundException e) {
			Assert.fail("model " + numberModelID + " was not found");
		} catch (InvalidModelRepresentation e) {
			Assert.fail("The XML representation of model " + numberModelID + "is invalid!");
		}

	}

	@Test(expected = ModelNotFoundException.class)
	public void testGetModel_modelNotExist() throws ModelNotFoundException, InvalidModelRepresentation {

		String modelID = "/iran/democracy";

		// The expected ModelNotFoundException must come from this call; an
		// InvalidModelRepresentation would instead end the test as an error.
		remoteRepo.getModel(modelID);
	}

	@Test
	public void testSetModel_modelNotExist() {

		String modelId = "/test/sam";

		try {
			remoteRepo.setModel(modelId, "<something type=\"/basic/text\"> </something>");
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
	 * Only ModelIDExistsAlreadyException leaves the method, matching the expected clause; the
	 * other checked exceptions are turned into assertion failures.
	 */
	@Test(expected = ModelIDExistsAlreadyException.class)
	public void testSetModel_modelExists() throws ModelIDExistsAlreadyException {

		String modelId = "/basic/number";

		try {
			remoteRepo.setModel(modelId, "<something type=\"/basic/text\"> </something>");
		} catch (TypeMissingException e) {
			Assert.fail("Type of the model is missing!");
		} catch (IOException e) {
			Assert.fail("There was some error in the server while saving the model!");
		} catch (RequiredDataMissingException e) {
			Assert.fail("Mode name or its description is not provided!");
		}

	}

}
