/*
 * Looks up a bean by name through the statically held Spring context.
 */
package com.product.util;

public class SpringBeanFactory {

	/**
	 * 按名称取Bean,不存在时返回null
	 */
	public static Object getBean(String name) {
		return SpringContext.getBean(name);
	}
}
