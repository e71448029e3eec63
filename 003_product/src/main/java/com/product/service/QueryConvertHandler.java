package com.product.service;

import com.alibaba.fastjson.JSONObject;

import java.util.List;
import java.util.Map;

import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;

/**
 * 请求参数到查询条件的转换器
 */
public interface QueryConvertHandler {

	/**
	 * 转换请求参数为查询条件(跳过keyMap中的保留参数和非持久化字段)
	 */
	List<Criteria> onConvert(JSONObject paramsObject, Map<String, Integer> keyMap, Class<?> beanClass);

	/**
	 * 将查询条件加入Query
	 */
	Query baseCreateQuery(Query query, List<Criteria> criteriaList);
}
