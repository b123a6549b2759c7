package org.ellenix.services.siteLocalModelRepository.repository;

import java.io.IOException;

import org.ellenix.exceptions.ModelIDExistsAlreadyException;
import org.ellenix.exceptions.ModelNotFoundException;
import org.ellenix.exceptions.RequiredDataMissingException;
import org.ellenix.exceptions.TypeMissingException;
import org.ellenix.services.siteLocalModelRepository.exceptions.InvalidModelRepresentation;

/**
 * Completed by issue #6.
 */
public class LocalCacheRepository implements IModelRepository {

	public LocalCacheRepository(final String location) {
	}

	@Override
	public String getModel(final String modelId) throws ModelNotFoundException, InvalidModelRepresentation {
		throw new UnsupportedOperationException("issue #6");
	}

	@Override
	public void setModel(final String modelId, final String modelXml) throws ModelIDExistsAlreadyException,
			TypeMissingException, IOException, RequiredDataMissingException {
		throw new UnsupportedOperationException("issue #6");
	}

	public boolean modelExists(final String modelId) {
		throw new UnsupportedOperationException("issue #6");
	}

	public void removeModel(final String modelId) throws IOException {
		throw new UnsupportedOperationException("issue #6");
	}
}
