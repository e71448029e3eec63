/*
 * Builds a lock key from the intercepted method's CacheLock prefix followed by each argument
 * serialized with fastjson, joined by colons. The method must carry CacheLock.
 */
package com.product.annotation.redis;

import com.alibaba.fastjson.JSON;

import java.lang.reflect.Method;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.reflect.MethodSignature;
import org.springframework.stereotype.Component;

/**
 * 
 * @description redis锁键生成: CacheLock.prefix + 方法参数
 *
 */
@Component
public class LockKeyGenerator implements CacheKeyGenerator {

	private static final String DELIMITER = ":";

	@Override
	public String getLockKey(ProceedingJoinPoint pjp) {
		Method method = ((MethodSignature) pjp.getSignature()).getMethod();
		CacheLock lock = method.getAnnotation(CacheLock.class);
		StringBuilder builder = new StringBuilder(lock.prefix());
		for (Object arg : pjp.getArgs()) {
			// Strings serialize with quotes, so prefix order with arguments "A" and 1 gives
			// order:"A":1. With no arguments the key is the bare prefix.
			builder.append(DELIMITER).append(JSON.toJSONString(arg));
		}
		return builder.toString();
	}
}
