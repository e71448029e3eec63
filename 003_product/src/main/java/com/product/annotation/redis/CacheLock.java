package com.product.annotation.redis;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.util.concurrent.TimeUnit;

/**
 * redis分布式锁(防重复提交)
 *
 */
@Target({ElementType.METHOD})
@Retention(RetentionPolicy.RUNTIME)
@Documented
@Inherited
public @interface CacheLock {

	/**
	 * 锁的前缀
	 * 
	 * @return
	 */
	public String prefix() default "";

	/**
	 * 过期时间
	 * 
	 * @return
	 */
	public long expire() default 5;

	/**
	 * 过期时间单位
	 * 
	 * @return
	 */
	public TimeUnit timeUnit() default TimeUnit.SECONDS;

}
