package org.ellenix.services.siteLocalModelRepository.repository;

import org.ellenix.exceptions.ModelNotFoundException;

/**
 * Completed by issue #6.
 */
public final class ModelRepository {

	public static ModelRepository getInstance() {
		throw new UnsupportedOperationException("issue #6");
	}

	public String getModel(final String modelId) throws ModelNotFoundException {
		throw new UnsupportedOperationException("issue #6");
	}
}
