package com.product.annotation.redis;

import org.aspectj.lang.ProceedingJoinPoint;

/**
 * 
 * @description redis锁键生成
 *
 */

public interface CacheKeyGenerator {

	/**
	 * 获取AOP参数,生成指定缓存Key
	 * 
	 * @param pjp PJP
	 * @return 缓存KEY
	 */
	String getLockKey(ProceedingJoinPoint pjp);
}
