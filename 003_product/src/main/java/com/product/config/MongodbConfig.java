/*
 * Builds the MongoDB client from spring.data.mongodb properties, and is active only when
 * mongodb.enabled is "true". AbstractMongoClientConfiguration calls configureClientSettings while
 * building mongoClientSettings(), and mongoClient() turns those settings into the client bean. The
 * settings take credentials from the properties and then a single host or a URI. A Mongo
 * transaction manager is added only when a replica set name is configured.
 */
package com.product.config;

import com.mongodb.ConnectionString;
import com.mongodb.MongoClientSettings;
import com.mongodb.MongoCredential;
import com.mongodb.ServerAddress;
import com.mongodb.client.MongoClient;
import com.mongodb.connection.ClusterConnectionMode;
import com.mongodb.connection.ClusterSettings;
import com.mongodb.connection.ClusterType;

import java.util.Collections;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.autoconfigure.mongo.MongoProperties;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.data.mongodb.MongoDatabaseFactory;
import org.springframework.data.mongodb.MongoTransactionManager;
import org.springframework.data.mongodb.config.AbstractMongoClientConfiguration;

@Configuration
@EnableConfigurationProperties(MongoProperties.class)
@ConditionalOnProperty(prefix = "mongodb", name = "enabled", havingValue = "true")
public class MongodbConfig extends AbstractMongoClientConfiguration {
	private static final Logger log = LoggerFactory.getLogger(MongodbConfig.class);
	@Autowired
	MongoProperties properties;

	@Override
	protected void configureClientSettings(MongoClientSettings.Builder builder) {
		// Credentials are added only when both the username and the authentication database are
		// non-blank, and the password is passed as bound, possibly null.
		if (StringUtils.isNotBlank(properties.getUsername()) && StringUtils.isNotBlank(properties.getAuthenticationDatabase())) {
			builder.credential(MongoCredential.createCredential(properties.getUsername(), properties.getAuthenticationDatabase(), properties.getPassword()));
		}
		// An explicit host takes precedence over the URI, and if both are blank the builder keeps
		// the driver's default cluster settings.
		if (StringUtils.isNotBlank(properties.getHost())) {
			builder.applyToClusterSettings(
					settings -> settings.hosts(Collections.singletonList(new ServerAddress(properties.getHost(), properties.getPort() == null ? ServerAddress.defaultPort() : properties.getPort()))));
		} else if (StringUtils.isNotBlank(properties.getUri())) {
			// log only the hosts so that credentials in the URI stay out of the log
			log.info("uri---------------"+new ConnectionString(properties.getUri()).getHosts());
			log.info("replicaset---------------"+properties.getReplicaSetName());
			if (StringUtils.isNotBlank(properties.getReplicaSetName())) {
				// the URI's cluster settings go first, so that they keep the replica set configured here
				builder.applyConnectionString(
				    		new ConnectionString(properties.getUri())
		        ).applyToClusterSettings(settings -> settings.requiredClusterType(ClusterType.REPLICA_SET)
						.mode(ClusterConnectionMode.MULTIPLE)
						.requiredReplicaSetName(properties.getReplicaSetName()));
			} else {
				// Without a replica set name, the empty cluster lambda changes nothing and all
				// cluster settings come from the URI.
				builder.applyToClusterSettings(settings -> {		    
				}).applyConnectionString(
					    new ConnectionString(properties.getUri())
		        );
			}
		}
	}

	@Bean
	public MongoClient mongoClient() {
		// createMongoClient and mongoClientSettings are inherited from the superclass, and the
		// settings include the credential and cluster choices made above.
		return createMongoClient(mongoClientSettings());
	}

	/**
	 * The condition only checks that a replica set name property is present, because MongoDB
	 * transactions need a replica set.
	 */
	@ConditionalOnProperty(prefix = "spring.data.mongodb", name = "replica-set-name")
	@Bean("mongoTransactionManager")
	public MongoTransactionManager transactionManager(MongoDatabaseFactory dbFactory) {
		return new MongoTransactionManager(dbFactory);
	}

	@Override
	protected String getDatabaseName() {
		// The superclass uses this name for the database factory, so the
		// spring.data.mongodb.database value decides which database is used.
		return properties.getDatabase();
	}

}
