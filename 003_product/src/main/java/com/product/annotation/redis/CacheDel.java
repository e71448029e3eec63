package com.product.annotation.redis;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * redis缓存删除
 *
 */
@Target({ElementType.METHOD})
@Retention(RetentionPolicy.RUNTIME)
@Documented
@Inherited
public @interface CacheDel {
	
	/**
	 * 前缀
	 * 
	 * @return
	 */
	public String prefix() default "";
	
	/**
	 * 字段名称
	 * 
	 * @return
	 */
	public String idValue() default "";
	
}
