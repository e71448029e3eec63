/*
 * Stores named values for the current unit of work. When a request is bound to the thread they go
 * into a map held as a request attribute; otherwise they go into a per-thread map.
 */
package com.product.util;

import java.util.HashMap;
import java.util.Map;

import org.springframework.web.context.request.RequestAttributes;
import org.springframework.web.context.request.RequestContextHolder;

/**
 * 当前线程(请求)内的上下文变量: 有请求时存于请求属性, 随请求结束释放
 */
public class StaticVariable {

	/**
	 * Fallback for threads with no bound request; its map lives as long as the thread and nothing
	 * here clears it.
	 */
	private static final ThreadLocal<Map<String, Object>> VARIABLES = ThreadLocal.withInitial(HashMap::new);

	public static void put(String key, Object value) {
		variables().put(key, value);
	}

	public static Object get(String key) {
		return variables().get(key);
	}

	@SuppressWarnings("unchecked")
	private static Map<String, Object> variables() {
		RequestAttributes attributes = RequestContextHolder.getRequestAttributes();
		if (attributes == null) {
			return VARIABLES.get();
		}
		// The class name is the attribute key, so the map is created once per request and reused
		// by every later put and get in that request.
		Map<String, Object> map = (Map<String, Object>) attributes.getAttribute(StaticVariable.class.getName(), RequestAttributes.SCOPE_REQUEST);
		if (map == null) {
			map = new HashMap<>();
			attributes.setAttribute(StaticVariable.class.getName(), map, RequestAttributes.SCOPE_REQUEST);
		}
		return map;
	}
}
