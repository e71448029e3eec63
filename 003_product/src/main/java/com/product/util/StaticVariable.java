package com.product.util;

import java.util.HashMap;
import java.util.Map;

/**
 * 当前线程(请求)内的上下文变量
 */
public class StaticVariable {

	private static final ThreadLocal<Map<String, Object>> VARIABLES = ThreadLocal.withInitial(HashMap::new);

	public static void put(String key, Object value) {
		VARIABLES.get().put(key, value);
	}

	public static Object get(String key) {
		return VARIABLES.get().get(key);
	}
}
