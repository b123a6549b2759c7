package org.ellenix.services.siteLocalModelRepository.repository;

import java.io.IOException;

import org.ellenix.exceptions.ModelIDExistsAlreadyException;
import org.ellenix.exceptions.ModelNotFoundException;
import org.ellenix.exceptions.RequiredDataMissingException;
import org.ellenix.exceptions.TypeMissingException;
import org.ellenix.exceptions.VslException;
import org.ellenix.services.siteLocalModelRepository.exceptions.IncompatibleModelVersionsException;
import org.ellenix.services.siteLocalModelRepository.exceptions.InvalidModelRepresentation;
import org.ellenix.services.siteLocalModelRepository.exceptions.ModelValidationException;
import org.ellenix.services.siteLocalModelRepository.validation.ModelValidator;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The models of this site: a local cache in front of the remote (global) model repository. Models
 * are read from the cache, else from the remote repository and then cached; new models are
 * validated and stored in the cache.
 */
public class SiteLocalModelRepository implements IModelRepository {

	private static final Logger LOGGER = LoggerFactory.getLogger(SiteLocalModelRepository.class);

	private final LocalCacheRepository localCache;

	private final RemoteHttpRepository remoteRepository;

	/**
	 * @param localRepoPath the directory of the local cache, ending with a separator.
	 * @param remoteUrl the base URL of the remote model repository, ending with "/".
	 */
	public SiteLocalModelRepository(final String localRepoPath, final String remoteUrl) {
		this.localCache = new LocalCacheRepository(localRepoPath);
		this.remoteRepository = new RemoteHttpRepository(remoteUrl);
	}

	/**
	 * @throws IncompatibleModelVersionsException if a model read from the remote repository cannot
	 *             be saved in the local cache.
	 */
	@Override
	public String getModel(final String modelId) throws ModelNotFoundException, InvalidModelRepresentation,
			IncompatibleModelVersionsException, VslException {
		if (this.localCache.modelExists(modelId)) {
			return this.localCache.getModel(modelId);
		}
		String modelXml = this.remoteRepository.getModel(modelId);
		try {
			this.localCache.setModel(modelId, modelXml);
		} catch (ModelIDExistsAlreadyException | IOException e) {
			throw new IncompatibleModelVersionsException(
					"Model " + modelId + " could not be saved in the local cache", e);
		}
		LOGGER.debug("Cached model {} from the remote repository", modelId);
		return modelXml;
	}

	@Override
	public void setModel(final String modelId, final String modelXml) throws ModelIDExistsAlreadyException,
			TypeMissingException, IOException, RequiredDataMissingException, VslException {
		LocalCacheRepository.checkModel(modelId, modelXml);
		if (this.localCache.modelExists(modelId) || this.remoteRepository.modelExists(modelId)) {
			throw new ModelIDExistsAlreadyException(
					"Model " + modelId + " exists in the global or local repository");
		}
		try {
			ModelValidator.getInstance().validate(modelId, modelXml, this, true);
		} catch (InvalidModelRepresentation | IncompatibleModelVersionsException | ModelValidationException e) {
			throw new VslException("Model " + modelId + " is not valid: " + e.getMessage(), e);
		}
		this.localCache.setModel(modelId, modelXml);
	}
}
