/*
 * Exposes the entity operations without session arguments. Each write wraps the parent's
 * session-taking method in mongodbTransactional, and each read queries the injected template
 * directly, outside any session. Checked reflection exceptions from the inherited builders are
 * logged and rethrown as IllegalStateException, which aborts the transaction in transactional
 * mode. The two count-returning methods are the exception: they log and return -1, so the
 * transaction still commits. Paging turns a one-based page number into a Spring Pageable and
 * counts matches before fetching one page.
 */
package com.product.dao;

import com.mongodb.client.ClientSession;

import java.beans.IntrospectionException;
import java.lang.reflect.InvocationTargetException;
import java.util.Collection;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageImpl;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.data.repository.support.PageableExecutionUtils;

public class SimpleMongodbDao<T> extends AbstractMongodbTransactionDao<T> {

    private static final Logger log = LoggerFactory.getLogger(SimpleMongodbDao.class);

    /**
     * No collection name is set, so the class-mapped collection is used.
     */
    public SimpleMongodbDao(Class<T> tClass, String primaryKeyName) {
        super(tClass, primaryKeyName);
    }

    public SimpleMongodbDao(Class<T> tClass, String primaryKeyName, String collectionName) {
        super(tClass, primaryKeyName, collectionName);
    }

    @Override
    public T save(T t) {
        // The callback result comes back as Object and is cast to T without a runtime check.
        return (T) mongodbTransactional((session, mongoTemplate) -> {
            return this.save(session, mongoTemplate, t);
        });
    }

    @Override
    public Collection<T> saveBatch(List<T> tList) {
        return (Collection<T>) mongodbTransactional((session, mongoTemplate) -> {
            return this.saveBatch(session, mongoTemplate, tList);
        });
    }

    @Override
    public T updateByPrimaryKey(T t, String... updateFields) {
        return (T) mongodbTransactional((session, mongoTemplate) -> {
            try {
                // The lambda cannot throw checked exceptions because CallBack.execute declares
                // none, so they are caught and wrapped here.
                return this.updateByPrimaryKey(session, mongoTemplate, t, updateFields);
            } catch (IllegalAccessException | IntrospectionException | InvocationTargetException e) {
                log.error("堆栈异常", e);
                // Throwing rather than returning lets mongodbTransactional abort the transaction
                // and pass the failure to the caller.
                throw new IllegalStateException(e);
            }
        });
    }

    @Override
    public T updateByCompoundIndex(T t, String compoundIndexName, String... updateFields) {
        return (T) mongodbTransactional((session, mongoTemplate) -> {
            try {
                return this.updateByCompoundIndex(session, mongoTemplate, t, compoundIndexName, updateFields);
            } catch (IllegalAccessException | IntrospectionException | InvocationTargetException e) {
                log.error("堆栈异常", e);
                throw new IllegalStateException(e);
            }
        });
    }

    @Override
    public List<T> updateBatchByPrimaryKey(List<T> ts, String... updateFields) {
        return (List<T>) mongodbTransactional((session, mongoTemplate) -> {
            try {
                return this.updateBatchByPrimaryKey(session, mongoTemplate, ts, updateFields);
            } catch (IllegalAccessException | IntrospectionException | InvocationTargetException e) {
                log.error("堆栈异常", e);
                throw new IllegalStateException(e);
            }
        });
    }

    @Override
    public List<T> updateBatchByCompoundIndex(List<T> ts, String compoundIndexName, String... updateFields) {
        return (List<T>) mongodbTransactional((session, mongoTemplate) -> {
            try {
                return this.updateBatchByCompoundIndex(session, mongoTemplate, ts, compoundIndexName, updateFields);
            } catch (IllegalAccessException | IntrospectionException | InvocationTargetException e) {
                log.error("堆栈异常", e);
                throw new IllegalStateException(e);
            }
        });
    }

    @Override
    public long updateBatchByCompoundIndex(T t, String compoundIndexName, String... updateFields) {
        // The long returned inside the lambda is boxed to Long, and the (long) cast unboxes it.
        return (long) mongodbTransactional((session, mongoTemplate) -> {
            try {
                return this.updateBatchByCompoundIndex(session, mongoTemplate, t, compoundIndexName, updateFields);
            } catch (IllegalAccessException | IntrospectionException | InvocationTargetException e) {
                log.error("堆栈异常", e);
            }
            // Reached only after a logged reflection failure. The transaction still commits, and
            // the negative count is the only sign of failure.
            return -1L;
        });
    }

    @Override
    public long removeByPrimaryKey(Object keyValue) {
        return (long) mongodbTransactional((session, mongoTemplate) -> {
            return this.removeByPrimaryKey(session, mongoTemplate, keyValue);
        });
    }

    @Override
    public void removeAll() {
        // The callback returns true only because execute must return a value, and the result is
        // discarded.
        mongodbTransactional((session, mongoTemplate) -> {
            this.removeAll(session, mongoTemplate);
            return true;
        });
    }

    @Override
    public long removeByCompoundIndex(T t, String compoundIndexName) {
        return (long) mongodbTransactional((session, mongoTemplate) -> {
            try {
                return this.removeByCompoundIndex(session, mongoTemplate, t, compoundIndexName);
            } catch (IllegalAccessException | IntrospectionException | InvocationTargetException e) {
                log.error("堆栈异常", e);
            }
            // As in updateBatchByCompoundIndex, a reflection failure becomes -1 with a committed
            // transaction.
            return -1L;
        });
    }

    @Override
    public long remove(Query query) {
        return (long) mongodbTransactional((session, mongoTemplate) -> {
            return this.remove(session, mongoTemplate, query);
        });
    }

    @Override
    public T findByPrimaryKey(Object keyValue) {
        // Reads use the injected template rather than a session, so they run outside any
        // transaction and do not see its uncommitted writes.
        Query query = Query.query(Criteria.where(getPrimaryKeyName()).is(keyValue));
        if (StringUtils.isNotBlank(getCollectionName())) {
            return mongoTemplate.findOne(query, gettClass(), getCollectionName());
        }
        return mongoTemplate.findOne(query, gettClass());
    }

    @Override
    public T findByCompoundIndexName(T t, String compoundIndexName) throws IllegalAccessException, IntrospectionException, InvocationTargetException {
        // findOne returns the first match, or null when none exists, even if the compound-index
        // query matches several documents.
        Query query = buildQuery(t, compoundIndexName, gettClass());
        if (StringUtils.isNotBlank(getCollectionName())) {
            return mongoTemplate.findOne(query, gettClass(), getCollectionName());
        }
        return mongoTemplate.findOne(query, gettClass());
    }

    @Override
    public List<T> findListByCompoundIndexName(T t, String compoundIndexName) throws IllegalAccessException, IntrospectionException, InvocationTargetException {
        // Same query as findByCompoundIndexName, but it returns every match, and an empty list
        // when there is none.
        Query query = buildQuery(t, compoundIndexName, gettClass());
        if (StringUtils.isNotBlank(getCollectionName())) {
            return mongoTemplate.find(query, gettClass(), getCollectionName());
        }
        return mongoTemplate.find(query, gettClass());
    }

    @Override
    public List<T> queryCustom(MongoJson mongoJson) {
        Query query = buildQuery(mongoJson);
        return this.queryCustom(query);
    }

    @Override
    public List<T> queryCustom(Query query) {
        if (StringUtils.isNotBlank(getCollectionName())) {
            return mongoTemplate.find(query, gettClass(), getCollectionName());
        }
        return mongoTemplate.find(query, gettClass());
    }

    @Override
    public MPage<T> queryTPage(Query query, int pageIndex, int pageSize) {
        // Callers pass a one-based page number while PageRequest is zero-based. For example,
        // pageIndex 3 with pageSize 20 becomes page 2, which skips 40 documents. A pageIndex or
        // pageSize below 1 makes PageRequest.of throw IllegalArgumentException.
        pageIndex--;
        Pageable pageable = PageRequest.of(pageIndex, pageSize);
        String tableName = "";
        if (StringUtils.isNotBlank(getCollectionName())) {
            tableName = getCollectionName();
        } else {
            tableName = mongoTemplate.getCollectionName(gettClass());
        }
        // The total is counted before the pageable is applied, so it covers all matches and not
        // just this page.
        long count = mongoTemplate.count(query, gettClass(), tableName);
        // with changes the caller's Query object itself by adding skip, limit and the pageable's
        // sort.
        query.with(pageable);
        List<T> tList = mongoTemplate.find(query, gettClass(), tableName);
        // The count supplier returns the total computed above rather than querying again.
        Page<T> page = PageableExecutionUtils.getPage(tList, pageable, () -> count);
        return this.wrap((PageImpl<T>) page);
    }

    @Override
    public MPage<T> queryCustomTPage(MongoJson mongoJson) {
        // The page position read from mongoJson goes through the same one-based conversion in
        // queryTPage.
        int pageIndex = mongoJson.getPageIndex();
        int pageSize = mongoJson.getPageSize();
        Query query = this.buildQuery(mongoJson);
        return this.queryTPage(query, pageIndex, pageSize);
    }
}
