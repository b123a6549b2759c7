package org.ellenix.kor.modelrepository;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.IOUtils;
import org.ellenix.config.DssosGlobals;
import org.ellenix.exceptions.ModelNotFoundException;
import org.ellenix.exceptions.VslException;
import org.ellenix.services.siteLocalModelRepository.exceptions.InvalidModelRepresentation;
import org.ellenix.services.siteLocalModelRepository.repository.LocalCacheRepository;

/**
 * Gives the XML of a model by its id: first from the models shipped on the class path under
 * "/models", then from the agent's model directory (setting "knowledge.model.directory"), which
 * holds a file "&lt;directory&gt;&lt;modelId&gt;.xml" per model.
 */
public final class ModelRepository implements IModelRepository {

	private static final ModelRepository INSTANCE = new ModelRepository();

	/**
	 * The first element name of a model, its root.
	 */
	private static final Pattern ROOT_NAME = Pattern.compile("<([\\w.:-]+)");

	private final LocalCacheRepository modelDirectory;


	private ModelRepository() {
		modelDirectory = new LocalCacheRepository(DssosGlobals.getProperty("knowledge.model.directory", "models/"));
	}


	public static ModelRepository getInstance() {
		return INSTANCE;
	}


	@Override
	public String getModel(final String modelId) throws ModelNotFoundException {
		final URL shipped = ModelRepository.class.getResource("/models" + modelId + ".xml");
		try {
			if (shipped != null) {
				return IOUtils.toString(shipped, StandardCharsets.UTF_8);
			}
			return modelDirectory.getModel(modelId);
		} catch (final IOException e) {
			throw new UncheckedIOException(e);
		} catch (final InvalidModelRepresentation e) {
			throw new ModelNotFoundException("Model " + modelId + " is invalid: " + e.getMessage());
		}
	}


	/**
	 * Stores a new model in the agent's model directory.
	 */
	public void setModel(final String modelId, final String modelXml) throws IOException, VslException {
		modelDirectory.setModel(modelId, modelXml);
	}


	/**
	 * @return the model's XML with its root element named nodeName
	 */
	@Override
	public String getModel(final String modelId, final String nodeName) throws ModelNotFoundException {
		final String model = getModel(modelId);
		final Matcher root = ROOT_NAME.matcher(model);
		if (!root.find()) {
			throw new ModelNotFoundException("Model " + modelId + " has no root element.");
		}
		final String closingTag = "</" + root.group(1) + ">";
		String renamed = model.substring(0, root.start()) + "<" + nodeName + model.substring(root.end());
		final int close = renamed.lastIndexOf(closingTag);
		if (close >= 0) {
			renamed = renamed.substring(0, close) + "</" + nodeName + ">" + renamed.substring(close + closingTag.length());
		}
		return renamed;
	}
}
