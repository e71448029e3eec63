/*
 * MyBatis SqlSource for rewritten SQL text. It reuses the original BoundSql's parameter mappings
 * and copies over the additional parameters those mappings refer to, so placeholders that were
 * generated dynamically still bind.
 */
package com.product.storage.filter;

import org.apache.ibatis.mapping.BoundSql;
import org.apache.ibatis.mapping.ParameterMapping;
import org.apache.ibatis.mapping.SqlSource;
import org.apache.ibatis.reflection.property.PropertyTokenizer;
import org.apache.ibatis.session.Configuration;

/**
 * 改写后的 SQL：沿用原 BoundSql 的参数映射与附加参数
 */
public class FtSqlSource implements SqlSource {

	private final Configuration configuration;

	private final String sql;

	private final BoundSql original;

	public FtSqlSource(Configuration configuration, String sql, BoundSql original) {
		this.configuration = configuration;
		this.sql = sql;
		this.original = original;
	}

	@Override
	public BoundSql getBoundSql(Object parameterObject) {
		return copyAdditionalParameters(original, new BoundSql(configuration, sql, original.getParameterMappings(), parameterObject));
	}

	/**
	 * 把 from 中 boundSql 参数所用的附加参数(如 foreach 的 __frch_*)复制到 boundSql
	 */
	public static BoundSql copyAdditionalParameters(BoundSql from, BoundSql boundSql) {
		for (ParameterMapping mapping : boundSql.getParameterMappings()) {
			// PropertyTokenizer keeps only the root name, so "__frch_item_0.id" becomes
			// "__frch_item_0", which is the key the additional parameter is stored under.
			String property = new PropertyTokenizer(mapping.getProperty()).getName();
			if (from.hasAdditionalParameter(property)) {
				boundSql.setAdditionalParameter(property, from.getAdditionalParameter(property));
			}
		}
		return boundSql;
	}
}
