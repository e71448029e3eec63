/*
 * Checks SliceBase's Redis-backed maps without a Spring test context. connect() opens its own
 * Jedis factory and template, and the test writes organisation and collection hashes plus their
 * update sorted sets. It then starts a web context from SliceConfig, whose init method fills the
 * maps. Next it changes Redis, finds the controller's cron task by its expression, runs it
 * directly, and checks the maps picked up the new values. Every key and map entry carries a random
 * tag, so cleanUp removes exactly what the test wrote.
 */
package com.product.storage.slice.filter;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.calnotor.redis.BaseJedisConnectionFactory;
import com.product.controller.ProductController;
import com.product.controller.ProductReflect;
import com.shiji.core.component.InvokerHandlerImpl;

import java.util.UUID;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.mock.web.MockServletContext;
import org.springframework.scheduling.annotation.EnableScheduling;
import org.springframework.scheduling.config.CronTask;
import org.springframework.scheduling.config.ScheduledTask;
import org.springframework.scheduling.config.ScheduledTaskHolder;
import org.springframework.web.context.support.AnnotationConfigWebApplicationContext;

/**
 * Slice maps (organisation -> split code, table -> slice column) loaded from Redis when the SliceBase bean starts, and
 * reloaded by the controller's daily scheduled refresh.
 */
class SliceBaseTest {

	/** the beans a ProductController needs, SliceBase declared as BaseConfiger declares it */
	@Configuration
	@EnableScheduling
	static class SliceConfig {
		/**
		 * StringRedisTemplate is built on this factory in connect(), so it is named and created
		 * the same way here.
		 */
		@Bean("jedisConnectionFactory")
		BaseJedisConnectionFactory jedisConnectionFactory() {
			return new BaseJedisConnectionFactory();
		}

		/**
		 * The container calls init once the bean is built, which is what loads both maps before
		 * the test reads them.
		 */
		@Bean(initMethod = "init")
		SliceBase initSliceBase() {
			return new SliceBase();
		}

		@Bean("ServiceMethodReflect")
		ProductReflect productReflect() {
			return new ProductReflect();
		}

		@Bean
		InvokerHandlerImpl invoker() {
			return new InvokerHandlerImpl();
		}

		@Bean
		ProductController controller() {
			return new ProductController();
		}
	}

	/**
	 * Random suffix shared by every organisation, table and Redis key the test creates, so they
	 * can be found and removed afterwards.
	 */
	final String tag = UUID.randomUUID().toString().replace("-", "");
	final String org1 = "testorg1" + tag, org2 = "testorg2" + tag, table = "testtable" + tag;
	BaseJedisConnectionFactory factory = new BaseJedisConnectionFactory();
	StringRedisTemplate redis;

	@BeforeEach
	void connect() {
		// The factory is not a bean here, so its lifecycle calls are made by hand:
		// afterPropertiesSet here and destroy in cleanUp.
		factory.afterPropertiesSet();
		redis = new StringRedisTemplate(factory);
	}

	@AfterEach
	void cleanUp() {
		redis.opsForZSet().remove("posshop:log:update", org1, org2);
		redis.opsForZSet().remove("collection:log:update", table);
		// The pattern matches the hashes posshop:log:testorg1/2<tag> and
		// collection:log:testtable<tag>, and nothing without the tag.
		redis.delete(redis.keys("*:log:test*" + tag));
		// The maps are static and outlive the context, so the test's entries are stripped by their
		// tag.
		SliceBase.ORGANIZATION_MAP.keySet().removeIf(k -> k.endsWith(tag));
		SliceBase.COLLECTION_MAP.keySet().removeIf(k -> k.endsWith(tag));
		factory.destroy();
	}

	void putOrganization(String org, String splitCode) {
		// An organisation is its hash plus a member of posshop:log:update. Re-adding a member only
		// updates its timestamp score.
		redis.opsForHash().put("posshop:log:" + org, "organizationCode", org);
		redis.opsForHash().put("posshop:log:" + org, "splitCode", splitCode);
		redis.opsForZSet().add("posshop:log:update", org, System.currentTimeMillis());
	}

	@Test
	void mapsAreLoadedAtStartAndReloadedByTheDailyRefresh() {
		putOrganization(org1, "s1");
		// Ties the table to the slice column split_code.
		redis.opsForHash().put("collection:log:" + table, "collection", table);
		redis.opsForHash().put("collection:log:" + table, "fieldname", "split_code");
		redis.opsForZSet().add("collection:log:update", table, System.currentTimeMillis());

		AnnotationConfigWebApplicationContext context = new AnnotationConfigWebApplicationContext();
		// A web application context cannot refresh without a servlet context, so a mock one is
		// supplied.
		context.setServletContext(new MockServletContext());
		context.register(SliceConfig.class);
		context.refresh();
		try {
			SliceBase sliceBase = context.getBean(SliceBase.class);
			assertEquals("s1", sliceBase.getOrganizationMap().get(org1));
			// Built from the table's field name and org1's split code, giving split_code='s1'.
			assertEquals("split_code='s1'", sliceBase.getPartionSplitObject(table, org1).toSqlString());

			putOrganization(org1, "s9");
			putOrganization(org2, "s2");
			CronTask refresh = null;
			for (ScheduledTask task : context.getBean(ScheduledTaskHolder.class).getScheduledTasks()) {
				// In Spring cron, "0 01 01 * * ?" means 01:01:00 every day. The task is matched by
				// that expression.
				if (task.getTask() instanceof CronTask && ((CronTask) task.getTask()).getExpression().equals("0 01 01 * * ?")) {
					refresh = (CronTask) task.getTask();
				}
			}
			// Run directly on this thread instead of waiting for the schedule, so the checks below
			// see the reloaded maps at once.
			refresh.getRunnable().run();

			assertEquals("s9", sliceBase.getOrganizationMap().get(org1));
			assertEquals("s2", sliceBase.getOrganizationMap().get(org2));
		} finally {
			// Closing in finally stops the scheduler even when an assertion fails.
			context.close();
		}
	}
}
