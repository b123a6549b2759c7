/*
 * Builds and starts one agent per JVM. It derives the agent id from the keystore certificate, gets
 * the knowledge tree for that id, fills the agent register with this machine's transport data, and
 * links the message handler with the transport and worker dispatchers in both directions. The
 * registers and worker dispatcher then go to the AgentHandler, which starts the periodic work, and
 * the transport and dispatcher threads start last. shutdown stops the parts in turn, and main
 * keeps the process alive until told to end.
 */
package org.ellenix.core;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.NetworkInterface;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.UUID;

import org.ellenix.agenthandler.AgentHandler;
import org.ellenix.config.DssosGlobals;
import org.ellenix.knowledgehandler.KnowledgeHandler;
import org.ellenix.kor.IKnowledgeObjectRegister;
import org.ellenix.kor.clientregister.AgentRegister;
import org.ellenix.kor.clientregister.ClientRegister;
import org.ellenix.messagehandler.MessageHandler;
import org.ellenix.messaging.IWorkerDispatcher;
import org.ellenix.messaging.WorkerDispatcher;
import org.ellenix.transport.EndpointIdentifier;
import org.ellenix.transport.datagram.DatagramTransport;
import org.ellenix.transport.dispatcher.TransportDispatcher;
import org.ellenix.transport.stream.StreamTransport;
import org.ellenix.utils.CryptoUtils;
import org.ellenix.utils.NetInterfaces;
import org.ellenix.utils.SslConfig;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The agent: its knowledge tree, registers, transports and dispatchers, joined and running.
 */
public final class Core {
	private static final Logger LOGGER = LoggerFactory.getLogger(Core.class);

	private static Core instance;

	private final String myAgentId;
	private final IKnowledgeObjectRegister kor;
	private final MessageHandler mh;
	private final WorkerDispatcher wd;
	private final TransportDispatcher td;
	private final AgentHandler ah;

	private Core() throws IOException {
		// The id comes first because the knowledge tree and the agent register are both created
		// for it.
		myAgentId = loadAgentId();
		kor = KnowledgeHandler.getInstance(myAgentId).getKor();
		final ClientRegister clientRegister = new ClientRegister("clientRegister", kor);
		final AgentRegister agentRegister = new AgentRegister(myAgentId, kor);

		final NetworkInterface nif = NetInterfaces.getConfiguredInterface();
		// One port serves both UDP and TCP, and the same value is written into the register for
		// each.
		final int port = DssosGlobals.getIntProperty("agent.port", StreamTransport.DEFAULT_PORT);
		agentRegister.initLocalAgentTransportInfo(nif);
		agentRegister.setTransportUDPPort(myAgentId, port);
		agentRegister.setTransportTCPPort(myAgentId, port);
		// A fresh random hash prefix is taken on every start.
		agentRegister.setHashPrefix(myAgentId, UUID.randomUUID().toString());

		mh = new MessageHandler(agentRegister, clientRegister);
		wd = new WorkerDispatcher();
		final DatagramTransport datagram = new DatagramTransport();
		final StreamTransport stream = new StreamTransport();
		td = new TransportDispatcher(datagram, stream);
		// Two-way observer links: each dispatcher reports to the message handler, and the handler
		// reports to both dispatchers.
		mh.addNewObserver(td);
		mh.addNewObserver(wd);
		td.addNewObserver(mh);
		wd.addNewObserver(mh);

		final EndpointIdentifier endpoint = new EndpointIdentifier();
		endpoint.setInterface(nif);
		endpoint.setPort(port);
		// Both transports listen on the same interface and port.
		datagram.addConnectionEndpoint(endpoint);
		stream.addConnectionEndpoint(endpoint);

		// On the first call this creates the handler and starts its timers. The ping task has no
		// initial delay, so it runs at once.
		ah = AgentHandler.getInstance(agentRegister, clientRegister, kor, wd);
		// These references are set after the handler exists, because the handler itself was built
		// with this dispatcher.
		wd.setMessageHandlerRef(mh);
		wd.setAgentHandlerRef(ah);
		wd.setKorRef(kor);
		wd.setLocalId(myAgentId);
		agentRegister.setWorkerDispatcher(wd);

		// Each part runs on its own thread named after its class, for example "StreamTransport".
		for (Runnable part : new Runnable[] {datagram, stream, td, wd}) {
			new Thread(part, part.getClass().getSimpleName()).start();
		}
		LOGGER.info("Agent {} listens on {} port {}.", myAgentId, nif.getName(), port);
	}

	/**
	 * The agent id is derived from the RSA certificate for the configured domain in the keystore;
	 * a missing certificate is created and saved first.
	 */
	private static String loadAgentId() throws IOException {
		final String domain = DssosGlobals.getProperty("domain.name", "127.0.0.1");
		try {
			final KeyStore ks = SslConfig.getKeyStore();
			// A certificate is created only when the keystore lacks an RSA certificate for the
			// domain. Saving the keystore lets later starts find it.
			if (!CryptoUtils.isRsaCertificate(ks, domain)) {
				CryptoUtils.createRSACert(ks, SslConfig.getPassword(), "agent", "CN=" + domain, "CN=" + domain, domain);
				SslConfig.save();
			}
			// The id is taken from the public key, not from the domain name.
			return CryptoUtils.generateAgentIdFromPubKey();
		} catch (GeneralSecurityException e) {
			// Security failures are wrapped so that callers deal with IOException only.
			throw new IOException("Cannot create the agent's certificate: " + e.getMessage(), e);
		}
	}

	/**
	 * Starts the agent on the first call.
	 *
	 * @return the agent
	 * @throws IOException
	 *             if the keystore or a transport cannot be set up
	 */
	public static synchronized Core getInstance() throws IOException {
		// If the constructor throws, instance stays null and the next call tries again.
		if (instance == null) {
			instance = new Core();
		}
		return instance;
	}

	public IKnowledgeObjectRegister getKor() {
		return kor;
	}

	public String getMyAgentID() {
		return myAgentId;
	}

	public IWorkerDispatcher getWorkerDispatcher() {
		return wd;
	}

	/**
	 * Stops the agent's work, transports and tree.
	 */
	public void shutdown() {
		// The handler's timers stop first, so no new ping or notification is handed to the worker
		// dispatcher after it stops.
		ah.shutdown();
		wd.shutdown();
		td.shutDown();
		mh.shutdown();
		// The no-argument call returns the knowledge handler created in the constructor.
		KnowledgeHandler.getInstance().shutdown();
	}

	public static void main(final String[] args) throws IOException {
		final Core core = Core.getInstance();
		final BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		String line;
		// Keeps the agent up until "q" is typed or standard input ends.
		do {
			// The prompt is printed again after each line that is not "q". A null line, meaning
			// end of input, also ends the loop.
			System.out.println("Agent " + core.getMyAgentID() + " is running. Type q to end it.");
		} while ((line = in.readLine()) != null && !line.equals("q"));
		core.shutdown();
	}
}
