/*
 * Creates a new instance of a given class and copies matching bean properties onto it from a
 * source object.
 */
package com.product.util;

import org.springframework.beans.BeanUtils;

public class CopyUtil {

	/**
	 * 新建target类型的对象并复制同名属性
	 */
	public static <T> T copy(Object source, Class<T> target) {
		// instantiateClass needs a no-argument constructor on the target class.
		T result = BeanUtils.instantiateClass(target);
		BeanUtils.copyProperties(source, result);
		return result;
	}
}
