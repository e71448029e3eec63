package com.product.util;

import org.springframework.context.ApplicationContext;

public class SpringBeanFactory {

	/**
	 * 按名称取Bean,不存在时返回null
	 */
	public static Object getBean(String name) {
		ApplicationContext context = SpringContext.getContext();
		if (context == null || !context.containsBean(name)) {
			return null;
		}
		return context.getBean(name);
	}
}
