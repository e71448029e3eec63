/*
 * Reads a field by name through reflection, searching upward from the object's class. A name that
 * no class declares returns null, and an access failure is rethrown as IllegalStateException.
 */
package com.product.storage.mybatis;

import java.lang.reflect.Field;

public class ReflectUtil {

	/**
	 * 读取对象(含父类声明)的字段值，没有该字段时返回 null
	 */
	public static Object getFieldValue(Object target, String fieldName) {
		// Unlike fetchDeclaredField, this walk also checks Object; the first class that declares
		// the name wins.
		for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass()) {
			try {
				Field field = c.getDeclaredField(fieldName);
				field.setAccessible(true);
				return field.get(target);
			} catch (NoSuchFieldException e) {
				// 继续查找父类
			} catch (IllegalAccessException e) {
				throw new IllegalStateException(e);
			}
		}
		return null;
	}
}
