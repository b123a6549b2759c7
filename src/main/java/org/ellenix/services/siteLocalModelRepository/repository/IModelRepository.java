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
 * A store of models, each an XML text under its id.
 */
public interface IModelRepository {

	String getModel(String modelId) throws ModelNotFoundException, InvalidModelRepresentation,
			IncompatibleModelVersionsException, VslException;

	void setModel(String modelId, String modelXml) throws ModelIDExistsAlreadyException, TypeMissingException,
			IOException, RequiredDataMissingException;
}
