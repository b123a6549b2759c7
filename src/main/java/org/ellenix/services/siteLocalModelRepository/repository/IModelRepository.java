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

	/**
	 * @throws ModelNotFoundException if the repository does not hold the model.
	 * @throws InvalidModelRepresentation if the stored model is not well-formed XML.
	 */
	String getModel(String modelId) throws ModelNotFoundException, InvalidModelRepresentation,
			IncompatibleModelVersionsException, VslException;

	/**
	 * Stores a new model.
	 *
	 * @throws ModelIDExistsAlreadyException if the repository holds the id already.
	 * @throws TypeMissingException if the model's root element has no type.
	 * @throws RequiredDataMissingException if the id or the model is empty or the model is not
	 *             well-formed.
	 * @throws VslException if the model breaks a rule of the ModelValidator (its cause).
	 */
	void setModel(String modelId, String modelXml) throws ModelIDExistsAlreadyException, TypeMissingException,
			IOException, RequiredDataMissingException, VslException;
}
