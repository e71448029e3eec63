/*
 * Provides MongoDB write operations for one mapped entity type. Each operation takes a client
 * session and a template, so a caller can run several of them inside one transaction. The target
 * collection is the configured collection name when it is non-blank, and otherwise the collection
 * Spring maps to the entity class. Updates and compound-index deletes get their query and update
 * definition from inherited helpers, which receive the stored primary key name and class.
 * mongodbTransactional is the entry point. When the client is not in single-server mode it opens a
 * session and a transaction, gives the callback a session-bound template, and then commits, or
 * aborts and rethrows on failure.
 */
package com.product.dao;

import com.mongodb.client.ClientSession;
import com.mongodb.client.MongoClient;
import com.mongodb.connection.ClusterConnectionMode;

import java.beans.IntrospectionException;
import java.lang.reflect.InvocationTargetException;
import java.util.Collection;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;

public abstract class AbstractMongodbTransactionDao<T> extends AbstractMongodbDao<T> {

    private static final Logger log = LoggerFactory.getLogger(AbstractMongodbTransactionDao.class);

    /**
     * mongodb驱动客户端
     */
    @Autowired
    MongoClient mongoClient;

    /**
     * mongodb操作模板类
     */
    @Autowired
    MongoTemplate mongoTemplate;

    /**
     * 主键名称
     */
    private String primaryKeyName;

    /**
     * 映射类class对象
     */
    private Class<T> tClass;

    /**
     * 集合名称
     */
    private String collectionName;

    /**
     * Leaves the collection name null, so every operation falls back to the collection mapped from
     * tClass.
     */
    public AbstractMongodbTransactionDao(Class<T> tClass, String primaryKeyName) {
        this.primaryKeyName = primaryKeyName;
        this.tClass = tClass;
    }

    /**
     * A blank or null collectionName behaves like the two-argument constructor, since every method
     * checks it with StringUtils.isNotBlank.
     */
    public AbstractMongodbTransactionDao(Class<T> tClass, String primaryKeyName, String collectionName) {
        this.primaryKeyName = primaryKeyName;
        this.tClass = tClass;
        this.collectionName = collectionName;
    }

    public MongoClient getMongoClient() {
        return mongoClient;
    }

    public MongoTemplate getMongoTemplate() {
        return mongoTemplate;
    }

    public String getPrimaryKeyName() {
        return primaryKeyName;
    }

    public Class<T> gettClass() {
        return tClass;
    }

    public String getCollectionName() {
        return collectionName;
    }

    /**
     * Inserts one entity through the given template, which carries the transaction when it comes
     * from mongodbTransactional; insert fails on a duplicate _id rather than replacing the stored
     * document.
     */
    public T save(ClientSession session, MongoTemplate mongoTemplate, T t) {
        if (StringUtils.isNotBlank(getCollectionName())) {
            return mongoTemplate.insert(t, getCollectionName());
        }
        // Without a configured name, the template picks the collection from the entity's own
        // class.
        return mongoTemplate.insert(t);
    }

    public Collection<T> saveBatch(ClientSession session, MongoTemplate mongoTemplate, List<T> tList) {
        if (StringUtils.isNotBlank(collectionName)) {
            return mongoTemplate.insert(tList, collectionName);
        }
        // For the list insert, the collection mapped from tClass is resolved explicitly.
        return mongoTemplate.insert(tList, mongoTemplate.getCollectionName(tClass));
    }

    /**
     * Builds the primary-key query and update definition through the inherited createUpdate,
     * passing updateFields along, then updates at most one document.
     */
    public T updateByPrimaryKey(ClientSession session, MongoTemplate mongoTemplate, T t, String... updateFields) throws IllegalAccessException, IntrospectionException, InvocationTargetException {
        UpdateCondition updateCondition = createUpdate(t, getPrimaryKeyName(), gettClass(), updateFields);
        long count = 0;
        if (StringUtils.isNotBlank(getCollectionName())) {
            count = mongoTemplate.updateFirst(updateCondition.getQuery(), updateCondition.getUpdateDefinition(), gettClass(), getCollectionName()).getMatchedCount();
        } else {
            count = mongoTemplate.updateFirst(updateCondition.getQuery(), updateCondition.getUpdateDefinition(), gettClass()).getMatchedCount();
        }
        // updateFirst matches at most one document, so count is 0 or 1. A miss yields null. A
        // match yields t even when the stored values were already equal, because matched rather
        // than modified documents are counted.
        if (count == 1) {
            return t;
        }
        return null;
    }

    /**
     * Works like updateByPrimaryKey, but the query is built from compoundIndexName; only the first
     * matching document is updated.
     */
    public T updateByCompoundIndex(ClientSession session, MongoTemplate mongoTemplate, T t, String compoundIndexName, String... updateFields) throws IllegalAccessException, IntrospectionException, InvocationTargetException {
        UpdateCondition updateCondition = createUpdateByCompoundIndex(t, compoundIndexName, gettClass(), updateFields);
        long count = 0;
        if (StringUtils.isNotBlank(getCollectionName())) {
            count = mongoTemplate.updateFirst(updateCondition.getQuery(), updateCondition.getUpdateDefinition(), gettClass(), getCollectionName()).getMatchedCount();
        } else {
            count = mongoTemplate.updateFirst(updateCondition.getQuery(), updateCondition.getUpdateDefinition(), gettClass()).getMatchedCount();
        }
        if (count == 1) {
            return t;
        }
        return null;
    }

    /**
     * Updates each entity in order with its own updateFirst and does not look at each result, so
     * the input list is returned whether or not each element matched. Inside mongodbTransactional,
     * an exception from any item also aborts the updates already made.
     */
    public List<T> updateBatchByPrimaryKey(ClientSession session, MongoTemplate mongoTemplate, List<T> ts, String... updateFields) throws IllegalAccessException, IntrospectionException, InvocationTargetException {
        for (T t : ts) {
            this.updateByPrimaryKey(session, mongoTemplate, t, updateFields);
        }
        return ts;
    }

    /**
     * Same loop as updateBatchByPrimaryKey, with every element matched through compoundIndexName.
     */
    public List<T> updateBatchByCompoundIndex(ClientSession session, MongoTemplate mongoTemplate, List<T> ts, String compoundIndexName, String... updateFields) throws IllegalAccessException, IntrospectionException, InvocationTargetException {
        for (T t : ts) {
            this.updateByCompoundIndex(session, mongoTemplate, t, compoundIndexName, updateFields);
        }
        return ts;
    }

    /**
     * Unlike the list overload, applies one update to every document matching the compound-index
     * query. It returns the modified count, which leaves out matched documents whose values were
     * already equal.
     */
    public long updateBatchByCompoundIndex(ClientSession session, MongoTemplate mongoTemplate, T t, String compoundIndexName, String... updateFields) throws IllegalAccessException, IntrospectionException, InvocationTargetException {
        UpdateCondition updateCondition = createUpdateByCompoundIndex(t, compoundIndexName, tClass, updateFields);
        long count = 0;
        if (StringUtils.isNotBlank(collectionName)) {
            count = mongoTemplate.updateMulti(updateCondition.getQuery(), updateCondition.getUpdateDefinition(), tClass, collectionName).getModifiedCount();
        } else {
            count = mongoTemplate.updateMulti(updateCondition.getQuery(), updateCondition.getUpdateDefinition(), tClass).getModifiedCount();
        }
        return count;
    }

    /**
     * Deletes every document whose primary key field equals keyValue and returns how many were
     * removed; 0 means none matched.
     */
    public long removeByPrimaryKey(ClientSession session, MongoTemplate mongoTemplate, Object keyValue) {
        Query query = Query.query(Criteria.where(primaryKeyName).is(keyValue));
        if (StringUtils.isNotBlank(collectionName)) {
            return mongoTemplate.remove(query, collectionName).getDeletedCount();
        }
        return mongoTemplate.remove(query, tClass).getDeletedCount();
    }

    /**
     * Drops the whole collection, which also removes its indexes, instead of deleting its
     * documents.
     */
    public void removeAll(ClientSession session, MongoTemplate mongoTemplate) {
        if (StringUtils.isNotBlank(collectionName)) {
            mongoTemplate.dropCollection(collectionName);
            return;
        }
        mongoTemplate.dropCollection(tClass);
    }

    /**
     * Deletes every document matched by the query that the inherited buildQuery derives from t and
     * compoundIndexName.
     */
    public long removeByCompoundIndex(ClientSession session, MongoTemplate mongoTemplate, T t, String compoundIndexName) throws IllegalAccessException, IntrospectionException, InvocationTargetException {
        Query query = buildQuery(t, compoundIndexName, tClass);
        if (StringUtils.isNotBlank(collectionName)) {
            return mongoTemplate.remove(query, collectionName).getDeletedCount();
        }
        return mongoTemplate.remove(query, tClass).getDeletedCount();
    }

    /**
     * Runs a query built by the caller; passing tClass lets the template map T's property names
     * while the collection is named explicitly.
     */
    public long remove(ClientSession session, MongoTemplate mongoTemplate, Query query) {
        if (StringUtils.isNotBlank(collectionName)) {
            return mongoTemplate.remove(query, tClass, collectionName).getDeletedCount();
        }
        return mongoTemplate.remove(query, tClass, mongoTemplate.getCollectionName(tClass)).getDeletedCount();
    }

    /**
     * Mongodb事务执行方法（如果是非集群，直接执行CallBack的execute方法并返回值）
     */
    public Object mongodbTransactional(CallBack callBack) {
        Object result = null;
        // Multi-document transactions need a replica set or a sharded cluster, so a single-server
        // connection skips the session altogether.
        if (!getMongoClient().getClusterDescription().getConnectionMode().equals(ClusterConnectionMode.SINGLE)) {
            try (ClientSession session = getMongoClient().startSession()) {
                session.startTransaction();
                try {
                    // withSession returns a template bound to this session, so every operation the
                    // callback runs through it joins the transaction.
                    MongoTemplate mongoTemplate = getMongoTemplate().withSession(session);
                    result = callBack.execute(session, mongoTemplate);
                    // The commit runs only after the callback returns normally, so other readers
                    // see none of its writes before this point.
                    session.commitTransaction();
                } catch (Exception e) {
                    // CallBack.execute declares no checked exceptions, so only unchecked ones
                    // arrive here and can be rethrown unwrapped after the abort undoes the writes
                    // made so far.
                    log.error("Mongodb事务失败错误信息", e);
                    session.abortTransaction();// 回滚
                    throw e;
                } finally {
                    session.close();
                }
            }
        } else {
            // In single-server mode the callback receives a null session and the unbound template,
            // so each write is applied on its own with nothing to roll back.
            result = callBack.execute(null, getMongoTemplate());
        }
        return result;
    }


    /**
     * 事务执行接口
     */
    public interface CallBack {

        /**
         * Receives the session (null outside transactional mode) and the template to write
         * through; mongodbTransactional returns the result unchanged.
         */
        Object execute(ClientSession session, MongoTemplate mongoTemplate);

    }
}
