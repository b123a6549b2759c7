package org.ellenix.services.siteLocalModelRepository.validation;

import org.ellenix.exceptions.ChildLockedException;
import org.ellenix.exceptions.NoPermissionException;
import org.ellenix.exceptions.NodeLockedException;
import org.ellenix.exceptions.NodeNotExistingException;
import org.ellenix.exceptions.ParentLockedException;
import org.ellenix.exceptions.ParentNotExistingException;
import org.ellenix.exceptions.RequiredDataMissingException;
import org.ellenix.services.siteLocalModelRepository.exceptions.IncompatibleModelVersionsException;
import org.ellenix.services.siteLocalModelRepository.exceptions.InvalidModelRepresentation;
import org.ellenix.services.siteLocalModelRepository.exceptions.ModelValidationException;
import org.ellenix.services.siteLocalModelRepository.repository.IModelRepository;

/**
 * Completed by issue #6.
 */
public final class ModelValidator {

	public static ModelValidator getInstance() {
		throw new UnsupportedOperationException("issue #6");
	}

	public void validate(final String modelId, final String modelXml, final IModelRepository repository,
			final boolean resolveTypes) throws ParentNotExistingException, NodeLockedException,
			NoPermissionException, RequiredDataMissingException, NodeNotExistingException, ChildLockedException,
			ParentLockedException, InvalidModelRepresentation, IncompatibleModelVersionsException,
			ModelValidationException {
		throw new UnsupportedOperationException("issue #6");
	}
}
