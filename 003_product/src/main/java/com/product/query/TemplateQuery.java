/*
 * Contract for typed queries. Each operation comes in two forms, one taking request-parameter JSON
 * and one taking a built Query. queryFirst returns a single row and query returns a list; in
 * StorageQuery, queryFirst returns null when nothing matches.
 */
package com.product.query;

import com.alibaba.fastjson.JSONObject;
import com.product.model.ServiceSession;

import java.util.List;

import org.springframework.data.mongodb.core.query.Query;

/**
 * 组件内部的类型化查询(执行插件的 afterQuery)
 */
public interface TemplateQuery {

	public <T> T queryFirst(ServiceSession session, JSONObject paramsObject, String collectionName, Class<T> clazz);

	public <T> T queryFirst(ServiceSession session, Query query, String collectionName, Class<T> clazz);

	public <T> List<T> query(ServiceSession session, JSONObject paramsObject, String collectionName, Class<T> clazz);

	public <T> List<T> query(ServiceSession session, Query query, String collectionName, Class<T> clazz);

}
