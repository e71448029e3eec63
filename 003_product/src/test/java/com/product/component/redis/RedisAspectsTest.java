/*
 * Runs the cache and lock aspects against a real Redis through the beans of RedisTestConfig.
 * Before each test a mock servlet request is bound to the thread, and afterwards every key the
 * tests may have written is removed. The cache test inserts, updates and deletes a row through
 * RedisItemService and reads the cached JSON under "cache:<collection>:<id>" after each step. A
 * hand-built proxy around FailingWrites shows that exceptions pass through the cache aspect.
 * LockedOrders shows the lock refusing a repeated key until it expires, and refusing a lock that
 * has no prefix.
 */
package com.product.component.redis;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.product.annotation.redis.CacheDel;
import com.product.annotation.redis.CachePut;
import com.product.component.RedisItemService;
import com.product.component.RedisTestConfig;
import com.product.component.RedisTestConfig.LockedOrders;
import com.product.model.ServiceSession;

import java.util.UUID;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.aop.aspectj.annotation.AspectJProxyFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.test.context.junit.jupiter.SpringJUnitConfig;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

/** The @CachePut/@CacheDel cache aspect and the @CacheLock lock aspect, as the application registers them. */
@SpringJUnitConfig(RedisTestConfig.class)
class RedisAspectsTest {

	@Autowired
	RedisItemService service;
	@Autowired
	LockedOrders orders;
	@Autowired
	StringRedisTemplate redis;
	@Autowired
	RedisCacheInterceptor cacheAspect;

	/**
	 * A random suffix per test instance keeps this run's lock keys apart from keys left by other
	 * runs, and lets cleanUp match only its own "testlock:" keys.
	 */
	final String order = "testorder-" + UUID.randomUUID();

	@BeforeEach
	void request() {
		// Binds a mock request so that code under test reading the current request through
		// RequestContextHolder finds one; cleanUp unbinds it again.
		RequestContextHolder.setRequestAttributes(new ServletRequestAttributes(new MockHttpServletRequest()));
	}

	@AfterEach
	void cleanUp() {
		RequestContextHolder.resetRequestAttributes();
		// Removes the data keys prefixed by the collection name, the cached rows, the collection's
		// member in the "redis_table" set and this test's lock keys, so runs don't see each
		// other's rows.
		String coll = service.getCollectionName();
		redis.delete(redis.keys(coll + "*"));
		redis.delete(redis.keys("cache:" + coll + ":*"));
		redis.opsForSet().remove("redis_table", coll);
		redis.delete(redis.keys("testlock:*" + order + "*"));
	}

	@Test
	void annotatedWritesRefreshAndRemoveTheCachedRow() {
		ServiceSession session = new ServiceSession();
		session.setEnt_id(9);
		// The insert response carries the stored row with its generated id, and the cache key is
		// built from that id.
		String id = ((JSONObject) service.onInsert(session, JSON.parseObject("{name:'apple',type:'fruit'}")).getData()).getString("id");
		String cacheKey = "cache:" + service.getCollectionName() + ":" + id;
		assertEquals("apple", JSON.parseObject(redis.opsForValue().get(cacheKey)).getString("name"));

		// The update sends only id and name, yet the cached value afterwards holds "pear", so the
		// put replaces the cached row with the updated one.
		service.onUpdate(session, JSON.parseObject("{id:'" + id + "',name:'pear'}"));
		assertEquals("pear", JSON.parseObject(redis.opsForValue().get(cacheKey)).getString("name"));

		service.onDelete(session, JSON.parseObject("{id:'" + id + "'}"));
		assertFalse(redis.hasKey(cacheKey));
	}

	/**
	 * Both methods throw before returning, so the advice never gets a result to cache or evict.
	 */
	public static class FailingWrites {
		@CachePut
		public Object insert() {
			throw new IllegalStateException("insert failed");
		}

		@CacheDel
		public Object delete() {
			throw new IllegalStateException("delete failed");
		}
	}

	@Test
	void failuresOfAnnotatedWritesReachTheCaller() {
		AspectJProxyFactory factory = new AspectJProxyFactory(new FailingWrites());
		// Forces a subclass proxy, so the proxy can be assigned to FailingWrites itself.
		factory.setProxyTargetClass(true);
		// Adds the aspect instance Spring injected, so the advice under test is the registered
		// one.
		factory.addAspect(cacheAspect);
		FailingWrites writes = factory.getProxy();
		assertThrows(IllegalStateException.class, writes::insert);
		assertThrows(IllegalStateException.class, writes::delete);
	}

	@Test
	void lockedMethodRefusesRepeatedCallsUntilTheLockExpires() throws InterruptedException {
		// The first call with a key takes the lock and runs; a second call with the same key
		// inside the lock time gets the refusal text instead of the method's result; a different
		// key takes its own lock.
		assertEquals("done:" + order, orders.submit(order));
		assertTrue(orders.submit(order).toString().contains("分布式锁重复提交限制"));
		assertEquals("done:other" + order, orders.submit("other" + order));

		// The wait must outlast the lock expiry declared on LockedOrders.submit, or the last call
		// is refused as well.
		Thread.sleep(1100);
		assertEquals("done:" + order, orders.submit(order));
	}

	@Test
	void lockWithoutPrefixIsRefused() {
		// withoutPrefix declares its lock without a key prefix, and the aspect answers with its
		// refusal text instead of running the method.
		assertTrue(orders.withoutPrefix(order).toString().contains("分布式锁关键字不能未空"));
	}
}
