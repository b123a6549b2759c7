/*
 * Lazily builds one process-wide SiteLocalModelRepository from two DssosGlobals settings, with
 * built-in defaults, and narrows its read failures to ModelNotFoundException.
 */
package org.ellenix.services.siteLocalModelRepository.repository;

import org.ellenix.config.DssosGlobals;
import org.ellenix.exceptions.ModelNotFoundException;
import org.ellenix.exceptions.VslException;
import org.ellenix.services.siteLocalModelRepository.exceptions.IncompatibleModelVersionsException;
import org.ellenix.services.siteLocalModelRepository.exceptions.InvalidModelRepresentation;

/**
 * The site-local model repository of the settings "modelrepository.cache.directory" and
 * "modelrepository.remote.url", shared by the whole process.
 */
public final class ModelRepository {

	/**
	 * Set on the first getInstance call only, so settings changed after that call have no effect.
	 */
	private static ModelRepository instance;

	private final SiteLocalModelRepository repository;

	private ModelRepository() {
		this.repository = new SiteLocalModelRepository(
				DssosGlobals.getProperty("modelrepository.cache.directory", "modelcache/"),
				DssosGlobals.getProperty("modelrepository.remote.url", "http://127.0.0.1:8080/"));
	}

	/**
	 * Synchronized so that concurrent first calls still create a single instance.
	 */
	public static synchronized ModelRepository getInstance() {
		if (instance == null) {
			instance = new ModelRepository();
		}
		return instance;
	}

	/**
	 * @throws ModelNotFoundException also when the model cannot be read or cached.
	 */
	public String getModel(final String modelId) throws ModelNotFoundException {
		try {
			return this.repository.getModel(modelId);
		} catch (InvalidModelRepresentation | IncompatibleModelVersionsException | VslException e) {
			throw new ModelNotFoundException("Model " + modelId + " cannot be read: " + e.getMessage(), e);
		}
	}
}
