/*
 * A stand-in for the remote (global) model repository, the outside HTTP server that
 * RemoteHttpRepository talks to. It serves the model files of a directory, each stored as
 * <dir>/<id>.xml, on the loopback interface:
 *   GET  /<id>  200 and the model, or 404
 *   HEAD /<id>  200, or 404
 *   PUT  /<id>  201 and stores the body as a new model, or 409 if the model exists
 * Run it on its own with: java stubs/org/ellenix/stubs/RemoteModelRepository.java <dir> <port>
 * The tests start it through start(dir, 0).
 */
package org.ellenix.stubs;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public final class RemoteModelRepository {

	private RemoteModelRepository() {
	}

	/**
	 * Starts serving the models of dir on the loopback interface.
	 *
	 * @param port the port, or 0 for a free one (see getAddress() of the server).
	 */
	public static HttpServer start(final Path dir, final int port) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", exchange -> {
			try {
				handle(dir, exchange);
			} finally {
				exchange.close();
			}
		});
		server.start();
		return server;
	}

	private static void handle(final Path dir, final HttpExchange exchange) throws IOException {
		Path file = dir.resolve(exchange.getRequestURI().getPath().substring(1) + ".xml");
		String method = exchange.getRequestMethod();
		if (method.equals("GET") && Files.isRegularFile(file)) {
			byte[] model = Files.readAllBytes(file);
			exchange.getResponseHeaders().set("Content-Type", "application/xml");
			exchange.sendResponseHeaders(200, model.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(model);
			}
		} else if (method.equals("HEAD") && Files.isRegularFile(file)) {
			exchange.sendResponseHeaders(200, -1);
		} else if (method.equals("PUT") && Files.exists(file)) {
			exchange.sendResponseHeaders(409, -1);
		} else if (method.equals("PUT")) {
			Files.createDirectories(file.getParent());
			try (InputStream in = exchange.getRequestBody()) {
				Files.write(file, in.readAllBytes());
			}
			exchange.sendResponseHeaders(201, -1);
		} else if (method.equals("GET") || method.equals("HEAD")) {
			exchange.sendResponseHeaders(404, -1);
		} else {
			exchange.sendResponseHeaders(405, -1);
		}
	}

	public static void main(final String[] args) throws IOException {
		HttpServer server = start(Paths.get(args[0]), Integer.parseInt(args[1]));
		System.out.println("Serving the models of " + args[0] + " at http://127.0.0.1:"
				+ server.getAddress().getPort() + "/");
	}
}
