/*
 * Base for a key-value cache: subclasses store, read and delete by key, and the convenience
 * putData overloads generate a random key and route the write through the Spring bean named
 * "CacheUtils", with the timeout defaulting to CacheTimeOut.Day.
 */
package com.product.util;

import java.util.UUID;

public abstract class CacheUtils {
	
	public static interface CacheTimeOut{
		int Min = 300;
		int HalfHour = 1800;
		int Hour = 3600;
		int Day = 86400;
	}
	
	public abstract String putData(String key,Object data,int timeout);
	
	public abstract Object getData(String key);
	
	public abstract boolean deleteData(String key);
	
	public String putData(Object object) {
		return this.putData(object, CacheTimeOut.Day);
	}
	
	public String putData(Object object,int timeout) {
		String key = UUID.randomUUID().toString().replace("-", "").toUpperCase();
		return getCacheUtils().putData(key, object, timeout);
	}
	
	public static CacheUtils getCacheUtils() {
		return SpringContext.getBean("CacheUtils", CacheUtils.class);
	}
}
