package org.ellenix.agenthandler;

import java.io.BufferedReader;
import java.io.InputStreamReader;

import org.ellenix.core.Core;
import org.ellenix.kor.IKnowledgeObjectRegister;
import org.ellenix.kor.clientregister.AgentRegister;

/**
 * An agent in a process of its own, driven through standard input by a test. Commands: "add
 * address type", "remove address", "types address", "group", "agents"; "q" or the end of the
 * input stops it. Each command is answered by one line that starts with "> ".
 */
public final class AgentProcess {

	private AgentProcess() {
	}

	public static void main(final String[] args) throws Exception {
		final Core core = Core.getInstance();
		final IKnowledgeObjectRegister kor = core.getKor();
		final AgentRegister ar = AgentHandler.getInstance().getAgentRegister();
		System.out.println("> " + core.getMyAgentID());
		final BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		String line;
		while ((line = in.readLine()) != null && !line.equals("q")) {
			final String[] words = line.split(" ");
			String answer;
			try {
				switch (words[0]) {
				case "add":
					kor.addNode(words[1], words[2], "system");
					answer = "ok";
					break;
				case "remove":
					kor.removeSubtree(words[1], "system");
					answer = "ok";
					break;
				case "types":
					answer = kor.getTypes(words[1], "system").toString();
					break;
				case "group":
					answer = String.valueOf(ar.getMyGroupId());
					break;
				default:
					answer = ar.getAllClientIDs().toString();
				}
			} catch (Exception e) {
				answer = "error " + e.getMessage();
			}
			System.out.println("> " + answer);
		}
		core.shutdown();
	}
}
