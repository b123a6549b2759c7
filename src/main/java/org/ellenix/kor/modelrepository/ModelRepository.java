package org.ellenix.kor.modelrepository;

import org.ellenix.exceptions.ModelNotFoundException;

/**
 * Completed by issue #3.
 */
public final class ModelRepository implements IModelRepository {

	public static ModelRepository getInstance() {
		throw new UnsupportedOperationException("issue #3");
	}

	@Override
	public String getModel(final String modelId) throws ModelNotFoundException {
		throw new UnsupportedOperationException("issue #3");
	}

	@Override
	public String getModel(final String modelId, final String nodeName) throws ModelNotFoundException {
		throw new UnsupportedOperationException("issue #3");
	}
}
