package org.ellenix.siteLocalModelRepository;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.apache.commons.io.FileUtils;
import org.ellenix.stubs.RemoteModelRepository;
import org.junit.runner.Description;
import org.junit.runner.Result;
import org.junit.runner.notification.RunListener;

import com.sun.net.httpserver.HttpServer;

/**
 * Gives each test class of the site-local model repository a fresh local cache and a fresh remote
 * model repository (the stand-in of stubs/ on a free port), seeded from the test resources
 * remoteModels/: the remote repository gets them all, the cache /basic/number. The settings
 * "modelrepository.cache.directory" and "modelrepository.remote.url" name them. Surefire runs this
 * listener in the JVM of every test class; it does nothing for the other ones.
 */
public class RemoteModelRepositoryFixture extends RunListener {

	private static final String TESTS = "org.ellenix.siteLocalModelRepository.";

	private File cache;

	private File remote;

	private HttpServer server;

	@Override
	public void testRunStarted(final Description description) throws Exception {
		// surefire describes the run by its one test class
		if (description.getChildren().stream().noneMatch(test -> test.getClassName().startsWith(TESTS))) {
			return;
		}
		File seeds = Paths.get(getClass().getResource("/remoteModels").toURI()).toFile();
		this.cache = Files.createTempDirectory("modelCache").toFile();
		this.remote = Files.createTempDirectory("remoteModels").toFile();
		FileUtils.copyDirectory(seeds, this.remote);
		FileUtils.copyFile(new File(seeds, "basic/number.xml"), new File(this.cache, "basic/number.xml"));
		this.server = RemoteModelRepository.start(this.remote.toPath(), 0);
		System.setProperty("modelrepository.cache.directory", this.cache + File.separator);
		System.setProperty("modelrepository.remote.url",
				"http://127.0.0.1:" + this.server.getAddress().getPort() + "/");
	}

	@Override
	public void testRunFinished(final Result result) throws Exception {
		if (this.server != null) {
			this.server.stop(0);
			FileUtils.deleteDirectory(this.cache);
			FileUtils.deleteDirectory(this.remote);
		}
	}
}
