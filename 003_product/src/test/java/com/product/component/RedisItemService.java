/*
 * Binds the generic Redis CRUD component to RedisItem rows keyed by id and hands it the
 * RedisClient it was built with through getTemplate. The write hooks onUpsertd and onRemoved call
 * the base onUpsert and onRemove and always report one affected row. The protected onUpdate hook
 * sends plain updates down the upsert path, so updating an unknown id creates that row.
 */
package com.product.component;

import com.alibaba.fastjson.JSONObject;
import com.calnotor.redis.component.RedisClient;
import com.product.annotation.redis.CacheDel;
import com.product.annotation.redis.CachePut;
import com.product.model.ServiceResponse;
import com.product.model.ServiceSession;

import java.util.Arrays;

import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.data.mongodb.core.query.Update;

/**
 * Test component as a library caller writes one: the Redis CRUD over a RedisClient, indexed on entId, id and type,
 * cached by the @CachePut/@CacheDel aspect.
 */
public class RedisItemService extends RedisCompomentServiceImpl<RedisItem> {

	private final RedisClient client;

	public RedisItemService(RedisClient client, String collectionName) {
		super(collectionName, "id");
		this.client = client;
		// Set in the constructor, so the index fields are in place before the first write.
		setIndexFields(Arrays.asList("entId", "id", "type"));
	}

	@Override
	protected RedisClient getTemplate() {
		return client;
	}

	@Override
	protected int onUpsertd(ServiceSession session, RedisClient template, Query query, Update update, String collectionName) {
		onUpsert(session, template, query, update, collectionName);
		// Returns 1 without looking at what onUpsert did, so callers always see one written row.
		return 1;
	}

	@Override
	protected int onRemoved(ServiceSession session, RedisClient template, Query query, String collectionName) {
		onRemove(session, template, query, collectionName);
		return 1;
	}

	@Override
	protected int onUpdate(ServiceSession session, RedisClient template, Query query, Update update, String collectionName) {
		// Routing updates through the upsert is why, in the Redis test, id 77 is created rather
		// than reported as missing.
		return onUpsertd(session, template, query, update, collectionName);
	}

	/** the creator is written only when an update creates the row */
	@Override
	protected void onBeforeUpdate(ServiceSession session, Criteria criteria, Update update) {
		update.setOnInsert("createdBy", session.getUser_code());
	}

	/**
	 * The body only calls super, so the override exists to carry the cache annotation. The aspect
	 * sees calls that reach this bean through its Spring proxy, not calls made from inside the
	 * class.
	 */
	@CachePut
	@Override
	public ServiceResponse onInsert(ServiceSession session, JSONObject paramsObject) {
		return super.onInsert(session, paramsObject);
	}

	@CachePut
	@Override
	public ServiceResponse onUpdate(ServiceSession session, JSONObject paramsObject) {
		return super.onUpdate(session, paramsObject);
	}

	@CacheDel
	@Override
	public ServiceResponse onDelete(ServiceSession session, JSONObject paramsObject) {
		return super.onDelete(session, paramsObject);
	}
}
