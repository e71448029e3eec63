/*
 * Serializable base for entities, with static reflection helpers. fetchDeclaredField finds a field
 * up the class chain, and isTransientField uses it to decide whether a key should stay out of
 * persistence and query conditions.
 */
package com.product.model;

import com.product.annotation.NotField;
import com.product.annotation.ReferQuery;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Map;

/**
 * 实体Bean基类(反射工具)
 */
public abstract class AbstractEntityBean implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * 查找类(含父类)声明的字段，不存在时返回null
	 */
	public static Field fetchDeclaredField(Class<?> cl, String name) {
		// Walks up the superclasses but stops before Object. The first class that declares the
		// name wins, so a subclass field hides a parent field of the same name, and the field is
		// made accessible.
		for (Class<?> c = cl; c != null && c != Object.class; c = c.getSuperclass()) {
			try {
				Field field = c.getDeclaredField(name);
				field.setAccessible(true);
				return field;
			} catch (NoSuchFieldException e) {
				// 继续查找父类
			}
		}
		return null;
	}

	/**
	 * 是否非持久化字段:非bean字段、transient/static字段或标注@NotField/@ReferQuery的字段。 无模型类(Map/Object)时均为持久化字段
	 */
	public static boolean isTransientField(Class<?> cl, String name) {
		// With no model class, or with Object or a Map as the model, every key counts as
		// persistent.
		if (cl == null || cl == Object.class || Map.class.isAssignableFrom(cl)) {
			return false;
		}
		Field field = fetchDeclaredField(cl, name);
		// A name that no class up the chain declares counts as transient.
		if (field == null) {
			return true;
		}
		int modifiers = field.getModifiers();
		if (Modifier.isTransient(modifiers) || Modifier.isStatic(modifiers)) {
			return true;
		}
		return field.isAnnotationPresent(NotField.class) || field.isAnnotationPresent(ReferQuery.class);
	}
}
