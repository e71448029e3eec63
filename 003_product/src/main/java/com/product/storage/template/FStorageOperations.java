/*
 * Declares the data-access contract built on Spring Data MongoDB Query and Update objects:
 * single-row and list selects, counts, inserts, updates, upserts and deletes, each addressed by an
 * entity class, a collection name, or both. Nearly every operation appears twice, once with a
 * trailing int mycatState and once without, so callers choose the variant on each call rather than
 * through shared state. Only the upper group carries mycatState, and list selects exist only in
 * the lower group.
 */
package com.product.storage.template;

import com.shiji.core.storage.DataQueryHandler;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.springframework.data.mongodb.core.query.Query;
import org.springframework.data.mongodb.core.query.Update;

public interface FStorageOperations extends DataQueryHandler{

	public void destroy();

	/**
	 * Upper group: every method from here down to delete(Query, String, int) takes mycatState as
	 * its last argument, after the same parameters as its counterpart further down.
	 */
	public <T> T selectOne(Query query, Class<T> entityClass, int mycatState);

	public <T> T selectOne(Query query, Class<T> entityClass, String collectionName, int mycatState);

	public Map<String, Object> selectOne(Query query, String collectionName, int mycatState);

	public long count(Query query, Class<?> entityClass, int mycatState);

	public long count(Query query, String collectionName, int mycatState);

	public void insert(Object model, int mycatState);

	/**
	 * Unlike insert(Object, int), this form returns an int; ComponentUtil.insert relies on it and
	 * treats a value of zero or less as a failed insert.
	 */
	public int insert(Object model, String collectionName, int mycatState);

	public void insert(Collection<? extends Object> models, Class<?> entityClass, int mycatState);

	public void insert(Collection<? extends Object> models, String collectionName, int mycatState);

	/**
	 * Takes neither an entity class nor a collection name, so an implementation has only the
	 * models themselves to go on.
	 */
	public void insertAll(Collection<? extends Object> models, int mycatState);

	public int updateOrInsert(Query query, Update update, Class<?> entityClass, int mycatState);

	public int updateOrInsert(Query query, Update update, String collectionName, int mycatState);

	public int updateOrInsert(Query query, Update update, Class<?> entityClass, String collectionName, int mycatState);

	public int update(Query query, Update update, Class<?> entityClass, int mycatState);

	public int update(Query query, Update update, String collectionName, int mycatState);

	public int update(Query query, Update update, Class<?> entityClass, String collectionName, int mycatState);

	public int delete(Object model, int mycatState);

	public int delete(Object model, String collectionName, int mycatState);

	public int delete(Query query, Class<?> entityClass, int mycatState);

	public int delete(Query query, Class<?> entityClass, String collectionName, int mycatState);

	public int delete(Query query, String collectionName, int mycatState);

	/**
	 * Lower group: the same operations without mycatState, plus the list-returning select
	 * overloads.
	 */
	public <T> T selectOne(Query query, Class<T> entityClass);

	public <T> T selectOne(Query query, Class<T> entityClass, String collectionName);

	public Map<String, Object> selectOne(Query query, String collectionName);

	public <T> List<T> select(Query query, Class<T> entityClass);

	public <T> List<T> select(Query query, Class<T> entityClass, String collectionName);

	public List<Map<String, Object>> select(Query query, String collectionName);

	public long count(Query query, Class<?> entityClass);

	public long count(Query query, String collectionName);

	public void insert(Object model);

	public int insert(Object model, String collectionName);

	public void insert(Collection<? extends Object> models, Class<?> entityClass);

	public void insert(Collection<? extends Object> models, String collectionName);

	public void insertAll(Collection<? extends Object> models);

	public int updateOrInsert(Query query, Update update, Class<?> entityClass);

	public int updateOrInsert(Query query, Update update, String collectionName);

	public int updateOrInsert(Query query, Update update, Class<?> entityClass, String collectionName);

	public int update(Query query, Update update, Class<?> entityClass);

	public int update(Query query, Update update, String collectionName);

	public int update(Query query, Update update, Class<?> entityClass, String collectionName);

	public int delete(Object model);

	public int delete(Object model, String collectionName);

	public int delete(Query query, Class<?> entityClass);

	public int delete(Query query, Class<?> entityClass, String collectionName);

	public int delete(Query query, String collectionName);

}
