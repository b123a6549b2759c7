package org.ellenix.services.siteLocalModelRepository.repository;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.nio.charset.StandardCharsets;

import org.ellenix.exceptions.ModelIDExistsAlreadyException;
import org.ellenix.exceptions.ModelNotFoundException;
import org.ellenix.exceptions.RequiredDataMissingException;
import org.ellenix.exceptions.TypeMissingException;
import org.ellenix.services.siteLocalModelRepository.exceptions.InvalidModelRepresentation;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The remote (global) model repository, an HTTP server that keeps each model under its base URL
 * and the model id without its leading "/": GET reads a model, HEAD tells whether it exists and
 * PUT stores a new one. It answers 404 for an unknown model and 409 for a PUT of an existing one.
 */
public class RemoteHttpRepository implements IModelRepository {

	private static final Logger LOGGER = LoggerFactory.getLogger(RemoteHttpRepository.class);

	private final String location;

	/**
	 * @param location the base URL of the remote repository, ending with "/".
	 */
	public RemoteHttpRepository(final String location) {
		this.location = location;
	}

	/**
	 * @throws ModelNotFoundException also when the remote repository cannot be reached.
	 */
	@Override
	public String getModel(final String modelId) throws ModelNotFoundException, InvalidModelRepresentation {
		String modelXml;
		try {
			HttpURLConnection connection = open(modelId, "GET");
			if (connection.getResponseCode() == HttpURLConnection.HTTP_NOT_FOUND) {
				throw new ModelNotFoundException("Model " + modelId + " is not in the remote repository");
			}
			try (InputStream in = connection.getInputStream()) {
				modelXml = new String(in.readAllBytes(), StandardCharsets.UTF_8);
			}
		} catch (IOException e) {
			throw new ModelNotFoundException("Model " + modelId + " cannot be read from " + this.location, e);
		}
		LocalCacheRepository.parse(modelXml);
		return modelXml;
	}

	@Override
	public void setModel(final String modelId, final String modelXml) throws ModelIDExistsAlreadyException,
			TypeMissingException, IOException, RequiredDataMissingException {
		LocalCacheRepository.checkModel(modelId, modelXml);
		HttpURLConnection connection = open(modelId, "PUT");
		connection.setDoOutput(true);
		connection.setRequestProperty("Content-Type", "application/xml");
		try (OutputStream out = connection.getOutputStream()) {
			out.write(modelXml.getBytes(StandardCharsets.UTF_8));
		}
		int status = connection.getResponseCode();
		if (status == HttpURLConnection.HTTP_CONFLICT) {
			throw new ModelIDExistsAlreadyException(
					"Model " + modelId + " exists in the remote repository already");
		}
		if (status / 100 != 2) {
			throw new IOException("The remote repository answered " + status + " to storing model " + modelId);
		}
		LOGGER.debug("Stored model {} in the remote repository", modelId);
	}

	/**
	 * @return false also when the remote repository cannot be reached.
	 */
	public boolean modelExists(final String modelId) {
		try {
			return open(modelId, "HEAD").getResponseCode() == HttpURLConnection.HTTP_OK;
		} catch (IOException e) {
			LOGGER.warn("Cannot reach the remote repository {}: {}", this.location, e.getMessage());
			return false;
		}
	}

	private HttpURLConnection open(final String modelId, final String method) throws IOException {
		String path = modelId.startsWith("/") ? modelId.substring(1) : modelId;
		HttpURLConnection connection = (HttpURLConnection) URI.create(this.location + path).toURL()
				.openConnection();
		connection.setRequestMethod(method);
		return connection;
	}
}
