/*
 * Abstract base that gives subclasses injected JdbcTemplate and NamedParameterJdbcTemplate, plus
 * wrappers that run named-parameter SQL against a parameter map.
 */
package com.product.service.dao;

import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.BeanPropertyRowMapper;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;

public abstract class BaseServiceDao {
	@Autowired
	protected JdbcTemplate jdbcTemplate;
	@Autowired
	protected NamedParameterJdbcTemplate nameTemplate ;
	
	public int updateForMap(String updateSQL, Map<String, Object> paramMap){
		return nameTemplate.update(updateSQL, paramMap);
	}
	
	/**
	 * Runs the update first and runs the insert with the same map only when no row changed. For
	 * example, 0 rows updated followed by 1 row inserted returns 1.
	 */
	public int upsetForMap(String updateSQL, String insertSQL, Map<String, Object> paramMap){
		int affectedOfCount = nameTemplate.update(updateSQL, paramMap);
		if(affectedOfCount < 1) {// 未更新到记录，执行插入
            affectedOfCount = nameTemplate.update(insertSQL, paramMap);
        }
		return affectedOfCount;
	}
	
	/**
	 * BeanPropertyRowMapper fills a new instance of classzz per row by matching column names to
	 * properties, so the class needs a no-argument constructor.
	 */
	public <T> List<T> queryForMap(String querySQL, Map<String, Object> paramMap, Class<T> classzz){
		return nameTemplate.query(querySQL, paramMap, new BeanPropertyRowMapper<T>(classzz));
	}
	
	/**
	 * Returns one map per row, keyed by column label.
	 */
	public List<Map<String , Object>> queryForList(String querySQL, Map<String, Object> paramMap){
		return nameTemplate.queryForList(querySQL, paramMap);
	}

}
