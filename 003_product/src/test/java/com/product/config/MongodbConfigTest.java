/*
 * Starts MongodbConfig alone in throwaway application contexts with varying properties, the
 * database always "cfg". No template exists unless mongodb.enabled is true. A uri connection
 * reaches the in-memory server and uses the configured database. A transaction manager appears
 * only when a replica set name is given, and a host without a port gets port 27017.
 */
package com.product.config;

import static org.assertj.core.api.Assertions.assertThat;

import com.mongodb.ServerAddress;
import com.mongodb.client.MongoClient;

import org.bson.Document;
import org.junit.jupiter.api.Test;
import org.springframework.boot.test.context.runner.ApplicationContextRunner;
import org.springframework.data.mongodb.MongoTransactionManager;
import org.springframework.data.mongodb.core.MongoTemplate;

/** MongodbConfig: Mongo beans only with mongodb.enabled=true; host+port or uri; transaction manager only for a replica set */
class MongodbConfigTest {

	/**
	 * Each withPropertyValues call returns a new runner, so the tests never alter this shared
	 * base.
	 */
	ApplicationContextRunner runner = new ApplicationContextRunner().withUserConfiguration(MongodbConfig.class)
			.withPropertyValues("spring.data.mongodb.database=cfg");

	@Test
	void offUnlessEnabled() {
		runner.run(context -> assertThat(context).doesNotHaveBean(MongoTemplate.class));
		runner.withPropertyValues("mongodb.enabled=false").run(context -> assertThat(context).doesNotHaveBean(MongoTemplate.class));
	}

	@Test
	void uriAndReplicaSet() {
		runner.withPropertyValues("mongodb.enabled=true", "spring.data.mongodb.uri=mongodb://localhost:" + InMemoryMongo.port())
				.run(context -> {
					MongoTemplate template = context.getBean(MongoTemplate.class);
					template.insert(new Document("k", 1), "c");
					// An empty Query counts every document in collection "c", here the single one
					// just inserted.
					assertThat(template.count(new org.springframework.data.mongodb.core.query.Query(), "c")).isEqualTo(1);
					assertThat(template.getDb().getName()).isEqualTo("cfg");
					assertThat(context).doesNotHaveBean(MongoTransactionManager.class);
				});
		// Nothing is read or written here: the checks look only at bean presence and at the
		// client's settings, so port 1 needs no server behind it.
		runner.withPropertyValues("mongodb.enabled=true", "spring.data.mongodb.uri=mongodb://localhost:1", "spring.data.mongodb.replica-set-name=rs0")
				.run(context -> {
					assertThat(context).hasSingleBean(MongoTransactionManager.class);
					assertThat(context.getBean(MongoClient.class).getClusterDescription().getClusterSettings().getRequiredReplicaSetName()).isEqualTo("rs0");
				});
	}

	@Test
	void hostWithoutPortTakesTheDefaultPort() {
		// 27017 is MongoDB's default port.
		runner.withPropertyValues("mongodb.enabled=true", "spring.data.mongodb.host=localhost")
				.run(context -> assertThat(context.getBean(MongoClient.class).getClusterDescription().getClusterSettings().getHosts())
						.containsExactly(new ServerAddress("localhost", 27017)));
	}
}
