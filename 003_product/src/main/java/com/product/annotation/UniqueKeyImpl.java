/*
 * Checks UniqueKey rules on a bean before a write. The public onAction gathers the class's
 * UniqueKey annotations. For each rule whose flags match the operation, the private onAction
 * builds a criteria from the bean's non-empty key values, counts matching rows in the named table
 * through the subclass's template, and throws when any row matches.
 */
package com.product.annotation;

import com.product.component.BaseAnnotationService;
import com.product.model.ServiceSession;
import com.product.service.OperationFlag;
import com.product.storage.template.FMybatisTemplate;

import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.util.StringUtils;

/**
 * 唯一性校验(JDBC数据表),与UniqueKeyByMongoImpl对应
 */
public abstract class UniqueKeyImpl<T extends FMybatisTemplate> extends BaseAnnotationService<UniqueKey> {

	// 返回数据库连接
	protected abstract T getTemplate();

	public UniqueKeyImpl() {
		super(UniqueKey.class);
	}

	private void onAction(ServiceSession session, Object targetObject, UniqueKey uniqueKey, OperationFlag operFlag) throws Exception {

		String tagTable = uniqueKey.table();
		String[] tagKeys = uniqueKey.keys();
		String tagMessage = uniqueKey.message();
		String primaryKey = uniqueKey.primaryKey();
		OperationFlag[] tagFlags = uniqueKey.operationFlags();

		boolean actionFlag = false;
		for (OperationFlag flag : tagFlags) {
			// A rule fires when one of its flags equals the current operation or is All.
			if (operFlag.equals(flag) || flag.equals(OperationFlag.All)) {// 对所有操作都做判断
				actionFlag = true;
				break;
			}
		}
		if (!actionFlag) {
			return;
		}

		Criteria criteria = null;
		for (String key : tagKeys) {
			Object value = onValueGet(targetObject, key);
			// Spring's isEmpty treats null and "" as empty, so such keys drop out. With keys code
			// and name, code "A1" and name null, the query is just code = A1.
			if (!StringUtils.isEmpty(value)) {
				criteria = criteria == null ? Criteria.where(key).is(value) : criteria.and(key).is(value);
			}
		}
		if (criteria == null) {// 唯一键均无值,不做检查
			return;
		}
		if (!StringUtils.isEmpty(primaryKey)) {
			Object value = onValueGet(targetObject, primaryKey);
			if (!StringUtils.isEmpty(value)) {
				// This excludes the bean's own row, so an update does not collide with itself.
				// and() appends to the existing chain, so the returned criteria needs no
				// assignment.
				criteria.and(primaryKey).ne(value);
			}
		}

		// 声明查询对象
		T template = getTemplate();

		long count = 0;
		try {
			template.onSetContext(session);
			count = template.count(new Query(criteria), tagTable, 0);
		} catch (Exception e) {
			printStack(logger, "UniqueKeyImpl", e, "请求数据库或读取发生异常");
			throw new Exception("请求数据库或读取发生异常" + ":" + e.getMessage());
		}

		if (count > 0) {
			if (StringUtils.isEmpty(tagMessage)) {
				throw new Exception("数据违反唯一性数据错误");
			} else if (tagMessage.indexOf("{") >= 0 && tagMessage.indexOf("}") > 0) {
				StringBuffer buffer = new StringBuffer();
				onMessageParse(buffer, tagMessage, targetObject);
				printStack(logger, "UniqueKeyImpl", buffer.toString());
				throw new Exception(buffer.toString());
			} else {
				throw new Exception(tagMessage);
			}
		}
	}

	@Override
	public void onAction(ServiceSession session, Object targetObject, OperationFlag operFlag, Class<?> beanClass)
			throws Exception {
		if (targetObject == null) {// 目标对象为空,则不需要做唯一性检查
			printStack(logger, "UniqueKeyImpl", "请求写入对象禁止为空");
			return;
		}

		// A class with two or more UniqueKey annotations exposes them only inside the container.
		// For that reason the container is checked first and the single form second.
		if (beanClass.isAnnotationPresent(UniqueKeyRepeatedValues.class)) {
			UniqueKey[] uniqueKeys = beanClass.getAnnotation(UniqueKeyRepeatedValues.class).value();
			for (UniqueKey uniqueKey : uniqueKeys) {
				onAction(session, targetObject, uniqueKey, operFlag);
			}
		} else if (beanClass.isAnnotationPresent(getAnnotationClass())) {
			onAction(session, targetObject, beanClass.getAnnotation(getAnnotationClass()), operFlag);
		}
	}
}
