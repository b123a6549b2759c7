/*
 * Runs two agents as separate AgentProcess JVMs, each in its own network namespace, joined by a
 * veth pair, and drives them through their standard input and output. Namespace and device names
 * carry a tag derived from the test JVM's pid. The test waits for the first agent to get a group,
 * for the second to join it and for both to list each other, then for a node added on the first to
 * appear and vanish on the second, and finally for the first agent to leave the second's list once
 * it quits. tearDown kills the processes and deletes both namespaces.
 */
package org.ellenix.agenthandler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import org.junit.After;
import org.junit.Test;

/**
 * Two agents, each in a process of its own, in two network namespaces joined by a veth pair.
 * Needs root (ip netns).
 */
public class TestAgentGroupNetwork {
	/**
	 * The pid modulo 100000 keeps names short: pid 1234567 gives tag 34567, namespace elx34567a
	 * and device v34567a, well within Linux's 15-character interface name limit.
	 */
	private final String tag = Long.toString(ProcessHandle.current().pid() % 100000);
	private final List<Process> agents = new ArrayList<Process>();

	/**
	 * Runs a command with the test's own console streams and fails the test, naming the command,
	 * if it exits with a non-zero code.
	 */
	private static void run(final String... command) throws Exception {
		Process p = new ProcessBuilder(command).inheritIO().start();
		assertEquals(String.join(" ", command), 0, p.waitFor());
	}

	/** An agent process in a new namespace whose veth end has the given address. */
	private Agent start(final String name, final String address) throws Exception {
		String ns = "elx" + tag + name;
		String dev = "v" + tag + name;
		// The namespace and its veth end must already exist; the end gets a /24 address with the
		// derived broadcast address ("+"), then it and loopback are brought up.
		run("ip", "-n", ns, "addr", "add", address + "/24", "broadcast", "+", "dev", dev);
		run("ip", "-n", ns, "link", "set", dev, "up");
		run("ip", "-n", ns, "link", "set", "lo", "up");
		File dir = Files.createTempDirectory("agent").toFile();
		// The child uses this JVM's java and class path, is bound to the veth device, gets a
		// keystore in a fresh directory and short ping interval and ttl limit settings; stderr is
		// merged into stdout, where answer() skips it.
		Process p = new ProcessBuilder("ip", "netns", "exec", ns, System.getProperty("java.home") + "/bin/java",
				"-cp", System.getProperty("java.class.path"), "-Dnetwork.interface=" + dev,
				"-Dkeystore.file=" + dir + "/agent.keystore", "-Dagent.ping.interval=300", "-Dagent.ttl.limit=5",
				AgentProcess.class.getName()).redirectErrorStream(true).start();
		// Recorded so tearDown can kill it whatever the outcome; agents.get(0) is the first agent
		// started.
		agents.add(p);
		return new Agent(p);
	}

	/** Talks to an agent process through its standard input and output. */
	private static final class Agent {
		private final PrintWriter in;
		private final BufferedReader out;
		private final String id;

		/**
		 * Blocks until the process prints its first answer, its agent id.
		 */
		Agent(final Process p) throws IOException {
			in = new PrintWriter(p.getOutputStream(), true);
			out = new BufferedReader(new InputStreamReader(p.getInputStream()));
			id = answer();
		}

		/**
		 * Skips every line not starting with "> ", such as merged log output, and strips the
		 * prefix; returns null if the process ends first.
		 */
		private String answer() throws IOException {
			String line;
			while ((line = out.readLine()) != null && !line.startsWith("> ")) {
				continue;
			}
			return line == null ? null : line.substring(2);
		}

		String ask(final String command) throws IOException {
			in.println(command);
			return answer();
		}

		/** Asks until the answer satisfies the condition, for at most 20 seconds. */
		String await(final String command, final Predicate<String> condition) throws Exception {
			// At most 100 retries, 200 ms apart; if the condition never holds, the last answer is
			// returned and the caller's assertion fails on it.
			String answer = ask(command);
			for (int i = 0; i < 100 && !condition.test(answer); i++) {
				Thread.sleep(200);
				answer = ask(command);
			}
			return answer;
		}
	}

	@Test
	public void testAgentsFormAGroupAndMirrorEachOther() throws Exception {
		// The veth pair is created with each end already placed in its namespace, named with the
		// tag and the a or b suffix that start() expects.
		run("ip", "netns", "add", "elx" + tag + "a");
		run("ip", "netns", "add", "elx" + tag + "b");
		run("ip", "link", "add", "v" + tag + "a", "netns", "elx" + tag + "a", "type", "veth", "peer", "name",
				"v" + tag + "b", "netns", "elx" + tag + "b");
		Agent first = start("a", "10.213.7.1");
		// The group answer is the string "null" until the first agent has a group id.
		String group = first.await("group", answer -> !answer.equals("null"));
		Agent second = start("b", "10.213.7.2");

		// The second agent must report the same group id, then each must list the other's id among
		// its agents.
		assertEquals(group, second.await("group", group::equals));
		assertTrue(second.await("agents", answer -> answer.contains(first.id)).contains(first.id));
		assertTrue(first.await("agents", answer -> answer.contains(second.id)).contains(second.id));

		// The node lies under the first agent's root; the second agent learns of it only from the
		// group.
		String lamp = "/" + first.id + "/lamp";
		assertEquals("ok", first.ask("add " + lamp + " /test/lamp"));
		assertEquals("[/test/lamp]", second.await("types " + lamp, "[/test/lamp]"::equals));
		assertEquals("ok", first.ask("remove " + lamp));
		// Once the node is removed, asking the second agent for its types gives an answer that
		// starts with "error".
		assertTrue(second.await("types " + lamp, answer -> answer.startsWith("error")).startsWith("error"));

		// "q" ends the first process's loop so it shuts its core down; the second must then drop
		// the first id from its agents within the await window.
		first.in.println("q");
		agents.get(0).waitFor();
		assertFalse(second.await("agents", answer -> !answer.contains(first.id)).contains(first.id));
	}

	@After
	public void tearDown() throws Exception {
		// Runs whatever the outcome; exit codes of the namespace deletions are not checked, since
		// a failed test may not have created them.
		for (Process p : agents) {
			p.destroyForcibly().waitFor();
		}
		new ProcessBuilder("ip", "netns", "del", "elx" + tag + "a").start().waitFor();
		new ProcessBuilder("ip", "netns", "del", "elx" + tag + "b").start().waitFor();
	}
}
