/*
 * Checks that the short putData overloads of CacheUtils reach the three-argument putData of the
 * bean named CacheUtils, with a generated key and a default timeout. MapCache records what reaches
 * it in two maps, so keys, values and timeouts can be inspected.
 */
package com.product.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

/** CacheUtils.putData(Object) stores through the "CacheUtils" bean under a generated key. */
class CacheUtilsTest {

	static class MapCache extends CacheUtils {
		final Map<String, Object> data = new HashMap<>();
		final Map<String, Integer> timeouts = new HashMap<>();

		public String putData(String key, Object value, int timeout) {
			data.put(key, value);
			timeouts.put(key, timeout);
			return key;
		}

		public Object getData(String key) {
			return data.get(key);
		}

		public boolean deleteData(String key) {
			return data.remove(key) != null;
		}
	}

	@Test
	void putDataStoresUnderAGeneratedKey() {
		try (AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext()) {
			context.registerBean(SpringContext.class);
			// getCacheUtils finds the cache by this bean name.
			context.registerBean("CacheUtils", MapCache.class);
			context.refresh();
			MapCache cache = (MapCache) CacheUtils.getCacheUtils();

			String key = cache.putData("row");
			// The generated key is 32 uppercase hex characters.
			assertTrue(key.matches("[0-9A-F]{32}"));
			assertEquals("row", cache.getData(key));
			// Without a timeout, the Day value is passed.
			assertEquals(CacheUtils.CacheTimeOut.Day, cache.timeouts.get(key));
			String other = cache.putData("next", CacheUtils.CacheTimeOut.Min);
			assertEquals(CacheUtils.CacheTimeOut.Min, cache.timeouts.get(other));
			// Two calls gave two distinct keys.
			assertEquals(2, cache.data.size());
		}
	}
}
