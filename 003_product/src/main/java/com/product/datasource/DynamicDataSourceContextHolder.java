/*
 * Keeps a data-source routing key per thread. The key stays set on that thread until it is
 * replaced, and getRouterKey returns null before any set.
 */
package com.product.datasource;

/**
 * 当前线程使用的数据源路由键
 */
public class DynamicDataSourceContextHolder {

	private static final ThreadLocal<String> ROUTER_KEY = new ThreadLocal<String>();

	public static String getRouterKey() {
		return ROUTER_KEY.get();
	}

	public static void setRouterKey(String routerKey) {
		ROUTER_KEY.set(routerKey);
	}
}
