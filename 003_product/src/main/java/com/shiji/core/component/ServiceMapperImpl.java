/*
 * Base for mappers that run named-parameter updates, choosing the JdbcTemplate bean by name on
 * each call.
 */
package com.shiji.core.component;

import com.product.util.SpringContext;

import java.util.Map;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;

/**
 * 基于命名参数SQL的Mapper基类
 */
public abstract class ServiceMapperImpl {

	/**
	 * 用名为jdbcTemplateBeanName的JdbcTemplate执行带:name参数的更新语句
	 *
	 * @return 影响行数
	 */
	protected int onUpdate(String jdbcTemplateBeanName, String statementSQL, Map<String, Object> paramsMap) {
		JdbcTemplate jdbcTemplate = SpringContext.getBean(jdbcTemplateBeanName, JdbcTemplate.class);
		// Wrapping lets ":name" markers in the SQL bind from paramsMap keys; the result is the
		// update's row count.
		return new NamedParameterJdbcTemplate(jdbcTemplate).update(statementSQL, paramsMap);
	}
}
