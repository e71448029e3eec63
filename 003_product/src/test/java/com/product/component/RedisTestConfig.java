/*
 * Assembles the Spring context shared by the Redis and lock tests. It provides a Jedis connection
 * factory, a StringRedisTemplate over the context's RedisConnectionFactory, a file-log recoder,
 * the Redis item component and a small @CacheLock-guarded service. proxyTargetClass makes Spring
 * build class-based proxies. Beans wrapped by the aspects, such as RedisItemService, can therefore
 * be injected by their concrete class.
 */
package com.product.component;

import com.calnotor.redis.BaseJedisConnectionFactory;
import com.calnotor.redis.component.RedisClient;
import com.product.annotation.redis.CacheLock;
import com.product.annotation.redis.LockKeyGenerator;
import com.product.component.redis.RedisCacheInterceptor;
import com.product.config.redis.LockMethodInterceptor;
import com.shiji.core.component.OpLogServiceImpl;
import com.shiji.core.service.ILogRecoderService;

import java.util.UUID;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.EnableAspectJAutoProxy;
import org.springframework.context.annotation.Import;
import org.springframework.data.redis.connection.RedisConnectionFactory;
import org.springframework.data.redis.core.StringRedisTemplate;

/**
 * Spring context of the Redis tests: the real Redis on localhost:6379, the Redis aspects found by component scan as
 * the application finds them, and a Redis component under a collection name unique to the run.
 */
@Configuration
@EnableAspectJAutoProxy(proxyTargetClass = true)
@ComponentScan(basePackageClasses = { RedisCacheInterceptor.class, LockMethodInterceptor.class, LockKeyGenerator.class })
@Import(OpLogServiceImpl.class)
public class RedisTestConfig {

	@Bean("jedisConnectionFactory")
	public BaseJedisConnectionFactory jedisConnectionFactory() {
		return new BaseJedisConnectionFactory();
	}

	@Bean
	public StringRedisTemplate stringRedisTemplate(RedisConnectionFactory factory) {
		return new StringRedisTemplate(factory);
	}

	@Bean
	public ILogRecoderService logRecoder() {
		// The Redis test captures this implementation's logger to read the update and delete log
		// entries.
		return new ILogFileRecoderServiceImpl();
	}

	@Bean
	public RedisItemService redisItemService(StringRedisTemplate redis) {
		// testitem plus a dash-free random UUID gives every context its own collection name. The
		// cleanup patterns then match only keys written by this run.
		return new RedisItemService(new RedisClient(redis), "testitem" + UUID.randomUUID().toString().replace("-", ""));
	}

	@Bean
	public AuthorityBaseServiceImpl authorityBaseServiceImpl() {
		return new AuthorityBaseServiceImpl();
	}

	@Bean
	public LockedOrders lockedOrders() {
		// LockedOrders carries two methods that differ only in their @CacheLock attributes: one
		// has prefix testlock with expire 1, the other uses the defaults.
		return new LockedOrders();
	}

	/** a service guarded by @CacheLock */
	public static class LockedOrders {

		@CacheLock(prefix = "testlock", expire = 1)
		public Object submit(String order) {
			return "done:" + order;
		}

		@CacheLock
		public Object withoutPrefix(String order) {
			return "done:" + order;
		}
	}
}
