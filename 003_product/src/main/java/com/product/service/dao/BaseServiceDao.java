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
		int affectedOfCount = nameTemplate.update(updateSQL, paramMap);
		return affectedOfCount;
	}
	
	public int upsetForMap(String updateSQL, String insertSQL, Map<String, Object> paramMap){
		int affectedOfCount = nameTemplate.update(updateSQL, paramMap);
		if(affectedOfCount < 1) {// 未更新到记录，执行插入
            affectedOfCount = nameTemplate.update(insertSQL, paramMap);
        }
		return affectedOfCount;
	}
	
	public <T> List<T> queryForMap(String querySQL, Map<String, Object> paramMap, Class<T> classzz){
		List<T> response = nameTemplate.query(querySQL, paramMap, new BeanPropertyRowMapper<T>(classzz));
		
		return response;
	}
	
	public List<Map<String , Object>> queryForList(String querySQL, Map<String, Object> paramMap){
		List<Map<String , Object>> response = nameTemplate.queryForList(querySQL, paramMap);
		return response;
	}

}
