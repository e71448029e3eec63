/*
 * Runs against Redis through the RedisTestConfig context. Each test writes sets keyed by a prefix
 * and a random data-range id, puts the id on a ServiceSession and reads the ranges back through
 * AuthorityBaseServiceImpl. Shop codes take a second step: each shop member has a hash
 * "shop:<shop>" with the field shopCode. All keys are removed after each test.
 */
package com.product.component;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.product.model.ServiceSession;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ThreadLocalRandom;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.test.context.junit.jupiter.SpringJUnitConfig;

/** The per-user data-range lookups read from Redis through the "jedisConnectionFactory" bean. */
@SpringJUnitConfig(RedisTestConfig.class)
class AuthorityBaseServiceImplTest {

	@Autowired
	AuthorityBaseServiceImpl authority;
	@Autowired
	StringRedisTemplate redis;

	/**
	 * A random id between 2^40 and 2^50 keeps these keys apart from real data and from other runs
	 * that share the server.
	 */
	final long rangeId = ThreadLocalRandom.current().nextLong(1L << 40, 1L << 50);
	final String shop1 = "testshop1-" + rangeId, shop2 = "testshop2-" + rangeId;

	@AfterEach
	void cleanUp() {
		// Deleting keys that a test never wrote is harmless, so one cleanup serves both tests.
		redis.delete(Set.of("datarangecategoryref:" + rangeId, "datarangebusicompanyref:" + rangeId, "datarangeshopref:" + rangeId,
				"datarangeorgref:" + rangeId, "shop:" + shop1, "shop:" + shop2));
	}

	/**
	 * Redis set members come back in no fixed order, so results are compared as sets.
	 */
	static Set<String> set(List<String> list) {
		return new HashSet<>(list);
	}

	@Test
	void dataRangeOfTheSessionIsReadFromRedis() {
		redis.opsForSet().add("datarangecategoryref:" + rangeId, "c1", "c2");
		redis.opsForSet().add("datarangebusicompanyref:" + rangeId, "b1");
		redis.opsForSet().add("datarangeshopref:" + rangeId, shop1, shop2);
		redis.opsForSet().add("datarangeorgref:" + rangeId, "o1", "o2");
		redis.opsForHash().put("shop:" + shop1, "shopCode", "S001");
		redis.opsForHash().put("shop:" + shop2, "shopCode", "S002");
		ServiceSession session = new ServiceSession();
		session.setDataRangeId(rangeId);

		assertEquals(Set.of("c1", "c2"), set(authority.getDataRangeCategory(session)));
		assertEquals(Set.of("b1"), set(authority.getDataRangeBusiCompany(session)));
		assertEquals(Set.of(shop1, shop2), set(authority.getDataRangeShop(session)));
		// shop1's hash gives S001 and shop2's hash gives S002.
		assertEquals(Set.of("S001", "S002"), set(authority.getDataRangeShopCode(session)));
		assertEquals(Set.of("o1", "o2"), set(authority.getDataRangeOrg(session)));
	}

	@Test
	void unknownDataRangeGivesEmptyLists() {
		ServiceSession session = new ServiceSession();
		session.setDataRangeId(rangeId);

		// With no keys written the lookups return empty lists, not null, or isEmpty would throw.
		assertTrue(authority.getDataRangeCategory(session).isEmpty());
		assertTrue(authority.getDataRangeShopCode(session).isEmpty());
		assertTrue(authority.getDataRangeOrg(session).isEmpty());
	}
}
