/*
 * Two multi-row reads over a Spring Data Mongo Query and a collection name: one maps rows to
 * entityClass, the other returns plain maps.
 */
package com.shiji.core.storage;

import java.util.List;
import java.util.Map;

import org.springframework.data.mongodb.core.query.Query;

/**
 * 按分片状态(mycatState)查询多行的数据操作
 */
public interface DataQueryHandler {

	public <T> List<T> select(Query query, Class<T> entityClass, String collectionName, int mycatState);

	public List<Map<String, Object>> select(Query query, String collectionName, int mycatState);

}
