/*
 * Base for components that are parameterized by a model type. It resolves that type from the
 * subclass's generic declaration and filters requested field names down to the model's persistent
 * ones.
 */
package com.shiji.core.component;

import com.product.model.AbstractEntityBean;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.springframework.core.GenericTypeResolver;

/**
 * 组件基类：持有Model类型
 *
 * @param <T> Model数据类型
 */
public abstract class BaseComponent<T> {

	/**
	 * Resolved per instance from the concrete subclass; it stays null if the subclass does not
	 * bind T to a concrete class.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	protected Class<T> beanClass = (Class) GenericTypeResolver.resolveTypeArgument(getClass(), BaseComponent.class);

	protected Class<T> getBeanClass() {
		return beanClass;
	}

	/**
	 * 校验请求字段：返回Model的持久化字段，其他字段放入invalid
	 */
	protected String[] checkFields(String[] fields, Set<String> invalid) {
		// Names are trimmed and blanks skipped, and order and duplicates are kept. For example, {"
		// code", "", "tmp"} gives {"code"} and adds tmp to invalid when tmp is transient.
		List<String> valid = new ArrayList<>();
		for (String field : fields) {
			String name = field.trim();
			if (name.isEmpty()) {
				continue;
			}
			if (!AbstractEntityBean.isTransientField(getBeanClass(), name)) {
				valid.add(name);
			} else {
				invalid.add(name);
			}
		}
		return valid.toArray(new String[0]);
	}
}
