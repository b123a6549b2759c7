package org.ellenix.services.siteLocalModelRepository.repository;

import java.io.IOException;
import java.io.StringReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.ellenix.exceptions.ModelIDExistsAlreadyException;
import org.ellenix.exceptions.ModelNotFoundException;
import org.ellenix.exceptions.RequiredDataMissingException;
import org.ellenix.exceptions.TypeMissingException;
import org.ellenix.services.siteLocalModelRepository.exceptions.InvalidModelRepresentation;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Keeps each model in a file of its own, named by the location, the model id and ".xml" put
 * together as they are: location "models/" and id "/basic/number" give "models//basic/number.xml",
 * the same file as id "basic/number".
 */
public class LocalCacheRepository implements IModelRepository {

	private static final Logger LOGGER = LoggerFactory.getLogger(LocalCacheRepository.class);

	private final String location;

	/**
	 * @param location the directory of the model files, ending with a separator.
	 */
	public LocalCacheRepository(final String location) {
		this.location = location;
	}

	@Override
	public String getModel(final String modelId) throws ModelNotFoundException, InvalidModelRepresentation {
		String modelXml;
		try {
			modelXml = Files.readString(file(modelId));
		} catch (IOException e) {
			throw new ModelNotFoundException("Model " + modelId + " is not in the local cache", e);
		}
		parse(modelXml);
		return modelXml;
	}

	@Override
	public void setModel(final String modelId, final String modelXml) throws ModelIDExistsAlreadyException,
			TypeMissingException, IOException, RequiredDataMissingException {
		checkModel(modelId, modelXml);
		if (modelExists(modelId)) {
			throw new ModelIDExistsAlreadyException("Model " + modelId + " exists in the local cache already");
		}
		Path file = file(modelId);
		Files.createDirectories(file.getParent());
		Files.writeString(file, modelXml);
		LOGGER.debug("Stored model {} in {}", modelId, file);
	}

	public boolean modelExists(final String modelId) {
		return Files.exists(file(modelId));
	}

	/**
	 * @throws IOException if the model is not in the cache or its file cannot be deleted.
	 */
	public void removeModel(final String modelId) throws IOException {
		Files.delete(file(modelId));
	}

	private Path file(final String modelId) {
		return Paths.get(this.location + modelId + ".xml");
	}

	/**
	 * @return the model as a document.
	 * @throws InvalidModelRepresentation if the model is not well-formed XML.
	 */
	public static Document parse(final String modelXml) throws InvalidModelRepresentation {
		try {
			return DocumentBuilderFactory.newInstance().newDocumentBuilder()
					.parse(new InputSource(new StringReader(modelXml)));
		} catch (SAXException | IOException | ParserConfigurationException e) {
			throw new InvalidModelRepresentation("The model is not well-formed XML: " + e.getMessage(), e);
		}
	}

	/**
	 * Checks what every repository needs of a new model: an id, a well-formed text and a type on its
	 * root element.
	 */
	static void checkModel(final String modelId, final String modelXml)
			throws TypeMissingException, RequiredDataMissingException {
		if (modelId == null || modelId.isEmpty() || modelXml == null || modelXml.isEmpty()) {
			throw new RequiredDataMissingException("Model name or its description is not provided!");
		}
		Document model;
		try {
			model = parse(modelXml);
		} catch (InvalidModelRepresentation e) {
			throw new RequiredDataMissingException(e.getMessage());
		}
		if (!model.getDocumentElement().hasAttribute("type")) {
			throw new TypeMissingException("Type of the model " + modelId + " is missing!");
		}
	}
}
