/*
 * Runs an end-to-end test across two JVMs. The agent runs in this JVM and a stub remote model
 * repository is served over HTTP from a temporary copy of test models. The service runs in a child
 * JVM started through its main with a cache directory and the remote URL, and an AgentClient reads
 * and writes models through it. System properties are set before Core.getInstance is first called,
 * and the client connects only after the service prints "Type q". The service's removal is then
 * checked by sending "q" to it and expecting its subtree to be refused.
 */
package org.ellenix.services.siteLocalModelRepository;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FileUtils;
import org.ellenix.agenthandler.AgentHandler;
import org.ellenix.core.AgentClient;
import org.ellenix.core.Core;
import org.ellenix.messaging.Message;
import org.ellenix.messaging.types.GetKnowledge;
import org.ellenix.messaging.types.RequestAgentData;
import org.ellenix.messaging.types.SetKnowledge;
import org.ellenix.stubs.RemoteModelRepository;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

/**
 * The agent in this JVM, the stand-in remote model repository, the service as started by its main
 * in a JVM of its own, and a client that reads and writes models through the service over TCP.
 */
public class TestSiteLocalModelRepositoryService {

	/**
	 * Static so that the get and set helpers can use the single client created in the test.
	 */
	private static AgentClient client;

	/**
	 * Sends a GetKnowledge for the address and waits for the reply; the cast relies on the reply
	 * being of the same type.
	 */
	private static GetKnowledge get(final String address) throws Exception {
		GetKnowledge get = new GetKnowledge();
		get.setAddress(address);
		return (GetKnowledge) client.request(get);
	}

	/**
	 * Returns the reply as a plain Message, so callers can check isError.
	 */
	private static Message set(final String address, final String value) throws Exception {
		SetKnowledge set = new SetKnowledge();
		set.setAddress(address);
		set.setValue(value);
		return client.request(set);
	}

	@Test
	public void testClientReadsAndWritesModelsThroughService() throws Exception {
		File dir = Files.createTempDirectory("slmr").toFile();
		int agentPort = AgentClient.freePort();
		// These properties are set before the first Core.getInstance call below.
		System.setProperty("agent.port", Integer.toString(agentPort));
		System.setProperty("keystore.file", dir + "/agent.keystore");
		System.setProperty("knowledge.model.directory", dir + "/models/");
		// The service's subtree lies at /<agent id>/SLMR, and every address in this test hangs
		// below it.
		String root = "/" + Core.getInstance().getMyAgentID() + "/SLMR";
		File remote = new File(dir, "remote");
		File cache = new File(dir, "cache");
		FileUtils.copyDirectory(new File(getClass().getResource("/remoteModels").toURI()), remote);
		// Port 0 lets the system choose a free port; the URL passed to the service reads the
		// chosen port back from the server.
		HttpServer server = RemoteModelRepository.start(remote.toPath(), 0);

		File log = new File(dir, "service.log");
		// The child JVM gets the same classpath and agent port, and the cache directory and remote
		// URL as its arguments; its output goes to a log file so readiness can be polled.
		Process service = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
				System.getProperty("java.class.path"), "-Dagent.port=" + agentPort,
				SiteLocalModelRepositoryService.class.getName(), cache + File.separator,
				"http://127.0.0.1:" + server.getAddress().getPort() + "/").redirectErrorStream(true).redirectOutput(log).start();
		// Waits for the "Type q" prompt for up to 200 checks at 50 ms, about 10 seconds.
		for (int i = 0; i < 200 && !FileUtils.readFileToString(log, StandardCharsets.UTF_8).contains("Type q"); i++) {
			Thread.sleep(50);
		}

		client = new AgentClient("reader", agentPort);
		// The client describes itself to the agent once before it makes any knowledge request.
		client.request(client.describe(new RequestAgentData()));

		GetKnowledge read = get(root + "/model/basic/number");
		assertFalse(read.getErrorMessage(), read.isError());
		// A model missing from the cache is fetched from the remote repository, returned unchanged
		// and then stored in the cache.
		assertEquals(FileUtils.readFileToString(new File(remote, "basic/number.xml"), StandardCharsets.UTF_8), read.getValue());
		assertTrue(new File(cache, "basic/number.xml").exists());
		assertTrue(get(root).getValue().contains("model"));

		// A valid model, with minimum 1 and maximum 9, is accepted and written to the cache.
		assertFalse(set(root + "/model/test/x", "<x type=\"/basic/number\" minimumValue=\"1\" maximumValue=\"9\"/>").isError());
		assertTrue(new File(cache, "test/x.xml").exists());
		set(root + "/model/test/y", "<y type=\"/basic/number\" minimumValue=\"10\" maximumValue=\"9\"/>");
		// Minimum 10 above maximum 9 is refused, so the model never reaches the cache.
		assertFalse(new File(cache, "test/y.xml").exists());
		assertTrue(get(root + "/model/iran/democracy").isError());

		// "q" on the service's standard input makes it shut down, and it must exit within 10
		// seconds.
		service.getOutputStream().write("q\n".getBytes(StandardCharsets.UTF_8));
		service.getOutputStream().flush();
		assertTrue(service.waitFor(10, TimeUnit.SECONDS));
		// The service has unregistered from this JVM's agent as a client.
		assertFalse(AgentHandler.getInstance().getClientRegister().containsClient("SLMR"));
		// its subtree and virtual node are gone: both reads are refused at once
		assertTrue(get(root).isError());
		assertTrue(get(root + "/model/basic/number").isError());
		server.stop(0);
	}
}
