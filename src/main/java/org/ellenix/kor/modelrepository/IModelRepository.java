package org.ellenix.kor.modelrepository;

import org.ellenix.exceptions.ModelNotFoundException;

/**
 * Gives the XML of a model by its id.
 */
public interface IModelRepository {

	String getModel(String modelId) throws ModelNotFoundException;

	/**
	 * @return the model's XML with its root element named nodeName
	 */
	String getModel(String modelId, String nodeName) throws ModelNotFoundException;
}
