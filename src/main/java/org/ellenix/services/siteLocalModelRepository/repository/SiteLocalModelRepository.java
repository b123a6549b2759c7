package org.ellenix.services.siteLocalModelRepository.repository;

import java.io.IOException;

import org.ellenix.exceptions.ModelIDExistsAlreadyException;
import org.ellenix.exceptions.ModelNotFoundException;
import org.ellenix.exceptions.RequiredDataMissingException;
import org.ellenix.exceptions.TypeMissingException;
import org.ellenix.exceptions.VslException;
import org.ellenix.services.siteLocalModelRepository.exceptions.IncompatibleModelVersionsException;
import org.ellenix.services.siteLocalModelRepository.exceptions.InvalidModelRepresentation;

/**
 * Completed by issue #6.
 */
public class SiteLocalModelRepository implements IModelRepository {

	public SiteLocalModelRepository(final String localRepoPath, final String remoteUrl) {
	}

	@Override
	public String getModel(final String modelId) throws ModelNotFoundException, InvalidModelRepresentation,
			IncompatibleModelVersionsException, VslException {
		throw new UnsupportedOperationException("issue #6");
	}

	@Override
	public void setModel(final String modelId, final String modelXml) throws ModelIDExistsAlreadyException,
			TypeMissingException, IOException, RequiredDataMissingException {
		throw new UnsupportedOperationException("issue #6");
	}
}
