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
		BoundSql boundSql = new BoundSql(configuration, sql, original.getParameterMappings(), parameterObject);
		for (ParameterMapping mapping : original.getParameterMappings()) {
			String property = new PropertyTokenizer(mapping.getProperty()).getName();
			if (original.hasAdditionalParameter(property)) {
				boundSql.setAdditionalParameter(property, original.getAdditionalParameter(property));
			}
		}
		return boundSql;
	}
}
