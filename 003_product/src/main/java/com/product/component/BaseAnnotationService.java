/*
 * Base for annotation plugins: it keeps the annotation class that a subclass handles and offers
 * shared helpers to read or write one named field on either a Map row or a bean. onValueGet and
 * onValueSet each try three ways in turn: a map key, then a JavaBean property through Spring's
 * BeanWrapper, then a raw declared field found up the class chain. onMessageParse builds on
 * onValueGet to fill a text template from the same target.
 */
package com.product.component;

import com.product.model.AbstractEntityBean;
import com.product.service.AnnotationService;

import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanWrapper;
import org.springframework.beans.BeanWrapperImpl;

/**
 * 注解插件基类
 *
 * @param <A> 插件处理的注解类型
 */
public abstract class BaseAnnotationService<A extends Annotation> implements AnnotationService {

	protected Logger logger = LoggerFactory.getLogger(getClass());

	/**
	 * Matches one {name} placeholder that holds no nested braces; group 1 is the field name, so
	 * "{a}-{b}" yields a, then b.
	 */
	private static final Pattern HOLDER = Pattern.compile("\\{([^{}]+)\\}");

	private final Class<A> annotationClass;

	protected BaseAnnotationService(Class<A> annotationClass) {
		this.annotationClass = annotationClass;
	}

	public Class<A> getAnnotationClass() {
		return annotationClass;
	}

	/**
	 * 读取目标对象(Map或bean)的字段值
	 */
	@SuppressWarnings("unchecked")
	public Object onValueGet(Object targetObject, String fieldName) {
		if (targetObject instanceof Map) {
			return ((Map<String, Object>) targetObject).get(fieldName);
		}
		// A non-map target is read through its getter first. Only when no readable property exists
		// does it fall back to the field itself, so beans without getters still work.
		BeanWrapper wrapper = new BeanWrapperImpl(targetObject);
		if (wrapper.isReadableProperty(fieldName)) {
			return wrapper.getPropertyValue(fieldName);
		}
		// fetchDeclaredField returns null when no class up the chain declares the name, so an
		// unknown field reads as null instead of failing.
		Field field = AbstractEntityBean.fetchDeclaredField(targetObject.getClass(), fieldName);
		if (field == null) {
			return null;
		}
		try {
			return field.get(targetObject);
		} catch (IllegalAccessException e) {
			return null;
		}
	}

	/**
	 * 写入目标对象(Map或bean)的字段值
	 */
	@SuppressWarnings("unchecked")
	public void onValueSet(Object targetObject, String fieldName, Object fieldValue) {
		if (targetObject instanceof Map) {
			((Map<String, Object>) targetObject).put(fieldName, fieldValue);
			return;
		}
		BeanWrapper wrapper = new BeanWrapperImpl(targetObject);
		// Setting follows the same order as reading. A name that is neither a writable property
		// nor a declared field is silently ignored.
		if (wrapper.isWritableProperty(fieldName)) {
			wrapper.setPropertyValue(fieldName, fieldValue);
			return;
		}
		Field field = AbstractEntityBean.fetchDeclaredField(targetObject.getClass(), fieldName);
		if (field != null) {
			try {
				field.set(targetObject, fieldValue);
			} catch (IllegalAccessException e) {
				logger.error("写入字段{}异常:{}", fieldName, e.getMessage(), e);
			}
		}
	}

	protected void printStack(Logger log, String tag, String message) {
		log.error("[{}] {}", tag, message);
	}

	protected void printStack(Logger log, String tag, Exception e, String message) {
		log.error("[{}] {}", tag, message, e);
	}

	/**
	 * 将模板中的{字段名}替换为目标对象的字段值
	 */
	protected void onMessageParse(StringBuffer out, String template, Object targetObject) {
		Matcher matcher = HOLDER.matcher(template);
		while (matcher.find()) {
			// quoteReplacement keeps any $ or \ in a value literal. A missing field is rendered as
			// the text "null"; with code=A1, "No {code}" becomes "No A1".
			matcher.appendReplacement(out, Matcher.quoteReplacement(String.valueOf(onValueGet(targetObject, matcher.group(1)))));
		}
		// Copies the text after the last placeholder, so a template with no placeholders is
		// appended whole.
		matcher.appendTail(out);
	}
}
