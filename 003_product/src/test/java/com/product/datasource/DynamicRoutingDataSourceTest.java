/*
 * Builds two connection pools to a local MySQL server, one on "dbtool" and one on
 * "information_schema", and routes a JdbcTemplate through DynamicRoutingDataSource. Switching the
 * key in DynamicDataSourceContextHolder shows that SELECT DATABASE() answers from the chosen pool.
 * The key is reset and both pools are closed after the test.
 */
package com.product.datasource;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.zaxxer.hikari.HikariDataSource;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.jdbc.core.JdbcTemplate;

/** The product's routing data source picks its target by the key in DynamicDataSourceContextHolder. */
class DynamicRoutingDataSourceTest {

	/**
	 * New pools are made for each test instance and closed in cleanUp.
	 */
	HikariDataSource dbtool = pool("dbtool"), schema = pool("information_schema");

	static HikariDataSource pool(String database) {
		HikariDataSource ds = new HikariDataSource();
		ds.setJdbcUrl("jdbc:mysql://localhost:3306/" + database + "?useSSL=false&allowPublicKeyRetrieval=true");
		ds.setUsername("dbtool");
		ds.setPassword("dbtool");
		return ds;
	}

	@AfterEach
	void cleanUp() {
		// Clears the key so later code on the same thread is not routed by it.
		DynamicDataSourceContextHolder.setRouterKey(null);
		dbtool.close();
		schema.close();
	}

	@Test
	void connectionsComeFromTheTargetOfTheRouterKey() {
		DynamicRoutingDataSource routing = new DynamicRoutingDataSource();
		Map<Object, Object> targets = new HashMap<Object, Object>();
		targets.put("main", dbtool);
		targets.put("schema", schema);
		routing.setTargetDataSources(targets);
		routing.setDefaultTargetDataSource(dbtool);
		// Called by hand because no container initializes this instance.
		routing.afterPropertiesSet();
		JdbcTemplate jdbc = new JdbcTemplate(routing);

		DynamicDataSourceContextHolder.setRouterKey("schema");
		assertEquals("information_schema", jdbc.queryForObject("SELECT DATABASE()", String.class));
		// getJdbcUrl reports the URL of the target for the current key, lower-cased.
		assertEquals(schema.getJdbcUrl().toLowerCase(), routing.getJdbcUrl());

		DynamicDataSourceContextHolder.setRouterKey("main");
		assertEquals("dbtool", jdbc.queryForObject("SELECT DATABASE()", String.class));
	}
}
