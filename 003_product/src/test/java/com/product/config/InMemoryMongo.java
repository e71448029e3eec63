package com.product.config;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;

import org.springframework.test.context.DynamicPropertyRegistry;

/** One in-memory MongoDB (mongo-java-server) on a free localhost port for the tests of this JVM. */
public final class InMemoryMongo {

	private static MongoServer server;

	private InMemoryMongo() {
	}

	/**
	 * Starts the server on first use only, and synchronized so concurrent callers share one; port
	 * 0 lets the OS pick a free port, and the hook stops it at JVM exit.
	 */
	public static synchronized int port() {
		if (server == null) {
			server = new MongoServer(new MemoryBackend());
			server.bind("localhost", 0);
			Runtime.getRuntime().addShutdownHook(new Thread(server::shutdownNow));
		}
		return server.getLocalAddress().getPort();
	}

	/** the settings the program takes to reach it (MongodbConfig: host + port + database) */
	public static void properties(DynamicPropertyRegistry registry, String database) {
		registry.add("mongodb.enabled", () -> "true");
		registry.add("spring.data.mongodb.host", () -> "localhost");
		// The port is given as a supplier, so the server starts only when the property is read.
		registry.add("spring.data.mongodb.port", InMemoryMongo::port);
		registry.add("spring.data.mongodb.database", () -> database);
	}
}
