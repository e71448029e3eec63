/*
 * Implements the storage hooks of BaseCompomentServiceImpl on a MongoTemplate, with the model type
 * T resolved from the subclass's generic declaration. The constructor registers a
 * UniqueKeyByMongoImpl plugin that reaches the database through this service's getTemplate. Every
 * dataQuery and dataQueryFirst overload funnels into dataQuery(session, Query, collection, class),
 * which reads raw rows without _id and converts them with fastjson. The insert, upsert and remove
 * counters report a fixed 1, while onUpdate reports the matched count.
 */
package com.product.component;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.product.annotation.UniqueKeyByMongoImpl;
import com.product.model.RowMap;
import com.product.model.ServiceSession;
import com.product.query.StorageQuery;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.GenericTypeResolver;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.data.mongodb.core.query.Update;

public abstract class MongoCompomentServiceImpl<T> extends BaseCompomentServiceImpl<MongoTemplate, T> {

	@Autowired
	MongoTemplate mongoTemplate;

	/**
	 * The model class is resolved from the subclass's type argument, so a subclass declared as
	 * extends MongoCompomentServiceImpl<Order> yields Order.class.
	 */
	@SuppressWarnings("unchecked")
	final Class<T> beanClass = (Class<T>) GenericTypeResolver.resolveTypeArgument(this.getClass(), MongoCompomentServiceImpl.class);

	public MongoCompomentServiceImpl(MongoTemplate mongoTemplate, String collectionName, String keyfieldName) {
		super(collectionName, keyfieldName);
		this.mongoTemplate = mongoTemplate;
		// The plugin calls back into this instance's getTemplate at use time, so it sees whatever
		// mongoTemplate holds then.
		UniqueKeyByMongoImpl<MongoTemplate> plugin = new UniqueKeyByMongoImpl<MongoTemplate>() {
			@Override
			protected MongoTemplate getTemplate() {
				return MongoCompomentServiceImpl.this.getTemplate();
			}
		};
		addPlugins(plugin);
	}

	@Override
	protected Class<T> getBeanClass() {
		return beanClass;
	}

	@Override
	protected long onCount(ServiceSession session, MongoTemplate template, Query query, String collectionName) {
		return template.count(query, collectionName);
	}

	@Override
	protected <X> List<X> onFind(ServiceSession session, MongoTemplate template, Query query, Class<X> entityClass, String collectionName) {
		if (query.getFieldsObject().containsKey("*")) {// 未指定fields时的"*"(全部字段)在Mongo中改为排除不存在的字段"*",即返回全部字段
			query.fields().exclude("*");
		}
		return template.find(query, entityClass, collectionName);
	}

	@Override
	protected void onUpsert(ServiceSession session, MongoTemplate template, Query query, Update update, String collectionName) {
		template.upsert(query, update, collectionName);
	}

	@Override
	protected void onInsert(ServiceSession session, MongoTemplate template, JSONObject dataRow, String collectionName) {
		template.insert(dataRow, collectionName);
	}

	@Override
	protected void onRemove(ServiceSession session, MongoTemplate template, Query query, String collectionName) {
		template.remove(query, collectionName);
	}

	@Override
	protected int onUpsertd(ServiceSession session, MongoTemplate template, Query query, Update update, String collectionName) {
		onUpsert(session, template, query, update, collectionName);
		// The method reports 1 whether the upsert inserted, modified or matched anything.
		return 1;
	}

	@Override
	protected int onRemoved(ServiceSession session, MongoTemplate template, Query query, String collectionName) {
		onRemove(session, template, query, collectionName);
		// The method reports 1 whatever number of documents the remove deleted.
		return 1;
	}

	@Override
	protected int onUpdate(ServiceSession session, MongoTemplate template, Query query, Update update, String collectionName) {
		// updateFirst touches at most one document, so the matched count is 0 or 1; a matched
		// document whose values are unchanged still counts as 1.
		return (int) template.updateFirst(query, update, collectionName).getMatchedCount();
	}

	@Override
	protected MongoTemplate getTemplate() {
		return mongoTemplate;
	}

	@Override
	protected int onInsertd(ServiceSession session, MongoTemplate template, JSONObject dataRow, String collectionName) {
		onInsert(session, template, dataRow, collectionName);
		// The method reports 1 for the single row inserted.
		return 1;
	}

	@Override
	@SuppressWarnings("unchecked")
	public <T> T dataQueryFirst(ServiceSession session, Query query) {
		return (T) dataQueryFirst(session, query, getCollectionName(), getBeanClass());
	}

	public <T> T dataQueryFirst(ServiceSession session, JSONObject paramsObject) {
		return dataQueryFirst(session, StorageQuery.toQuery(paramsObject));
	}

	public <T> T dataQueryFirst(ServiceSession session, JSONObject paramsObject, Class<T> classzz) {
		return dataQueryFirst(session, paramsObject, getCollectionName(), classzz);
	}

	public <T> T dataQueryFirst(ServiceSession session, JSONObject paramsObject, String collectionName, Class<T> classzz) {
		return dataQueryFirst(session, StorageQuery.toQuery(paramsObject), collectionName, classzz);
	}

	public <T> T dataQueryFirst(ServiceSession session, Query query, String collectionName, Class<T> classzz) {
		// Query.of builds a new Query, so the limit of 1 does not change the caller's query, and
		// an empty result returns null.
		List<T> rows = dataQuery(session, Query.of(query).limit(1), collectionName, classzz);
		return rows.isEmpty() ? null : rows.get(0);
	}

	@SuppressWarnings("unchecked")
	public <T> List<T> dataQuery(ServiceSession session, Query query) {
		return (List<T>) dataQuery(session, query, getCollectionName(), getBeanClass());
	}

	public <T> List<T> dataQuery(ServiceSession session, JSONObject paramsObject) {
		return dataQuery(session, StorageQuery.toQuery(paramsObject));
	}

	public <T> List<T> dataQuery(ServiceSession session, JSONObject paramsObject, Class<T> classzz) {
		return dataQuery(session, paramsObject, getCollectionName(), classzz);
	}

	public <T> List<T> dataQuery(ServiceSession session, JSONObject paramsObject, String collectionName, Class<T> classzz) {
		return dataQuery(session, StorageQuery.toQuery(paramsObject), collectionName, classzz);
	}

	/**
	 * 按行(Map)读出再转为目标类型: 模型的id字段不映射为Mongo的_id
	 */
	public <T> List<T> dataQuery(ServiceSession session, Query query, String collectionName, Class<T> classzz) {
		// Working on a copy keeps the _id exclusion out of the caller's query.
		Query rowQuery = Query.of(query);
		rowQuery.fields().exclude("_id");
		// Rows are read as RowMap, wrapped in a fastjson JSONArray, and then converted element by
		// element to classzz by toJavaList.
		return new JSONArray(new ArrayList<Object>(onFind(session, getTemplate(), rowQuery, RowMap.class, collectionName))).toJavaList(classzz);
	}
}
