/*
 * Maps Mongo-style Spring Data Query and Update objects onto a RedisClient for one collection, so
 * a subclass can serve rows kept in Redis through the base component's find, count, insert, upsert
 * and remove hooks. onFind turns the query document into one of two forms:
 * "collection:field:value" keys for a paged condition lookup, or parallel field, operator and
 * argument lists for a Lua-side filter. It then loads each matched id and converts it with
 * fastjson into the requested class. onCount, the dataQuery overloads and the dataQueryFirst
 * overloads all end in onFind. Writes take the row key from the configured key field and pass
 * indexFields and keepSeconds to the client on every call.
 */
package com.product.component;

import com.alibaba.druid.util.StringUtils;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.util.TypeUtils;
import com.calnotor.redis.component.RedisClient;
import com.calnotor.redis.constant.RedisConstant;
import com.product.controller.ProductController;
import com.product.model.ServiceSession;
import com.product.query.StorageQuery;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.bson.Document;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.data.mongodb.core.query.Update;

/**
 * RedisCompomentServiceImpl类
 */
public abstract class RedisCompomentServiceImpl<X> extends BaseCompomentServiceImpl<RedisClient, X> {

    private static final Logger LOGGER = LoggerFactory.getLogger(ProductController.class);

    /**
     * Passed unchanged to the client with every row insert and upsert; zero unless set.
     */
    private int keepSeconds;

    /**
     * Field names handed to the client on insert, upsert and delete; null unless set.
     */
    private List<String> indexFields;

    public int getKeepSeconds() {
        return keepSeconds;
    }

    public void setKeepSeconds(int keepSeconds) {
        this.keepSeconds = keepSeconds;
    }

    public List<String> getIndexFields() {
        return indexFields;
    }

    public void setIndexFields(List<String> indexFields) {
        this.indexFields = indexFields;
    }

    /**
     * collectionName and keyfieldName are kept by the base class and read back through
     * getCollectionName and getKeyfieldName.
     */
    public RedisCompomentServiceImpl(String collectionName, String keyfieldName) {
        super(collectionName, keyfieldName);
    }

    @Override
    protected long onCount(ServiceSession session, RedisClient template, Query query, String collectionName) {

        Document dbQuery = query.getQueryObject();
        // A top-level value that is a Map or List sends the count through onFind's Lua path, and
        // that call applies the query's skip and limit too, so the count is the number of rows
        // returned after paging.
        if (dbQuery.values().stream().anyMatch(value -> value instanceof Map || value instanceof List)) {
            return onFind(session, template, query, Map.class, collectionName).size();// 操作符与列表条件走lua过滤,按匹配行计数
        }
        String redisQuery = null;
        List<String> otherKeys = new ArrayList<>();

        // The first field becomes the main key and the rest go to otherKeys, in the query
        // document's insertion order; e.g. {status:1, type:"a"} on collection user gives
        // "user:status:1" and ["user:type:a"].
        Set<String> keySet = dbQuery.keySet();
        try {
            for (String keyName : keySet) {
                if (StringUtils.isEmpty(redisQuery)) {
                    redisQuery = String.format("%1$s:%2$s:%3$s", getCollectionName(), keyName, dbQuery.get(keyName));
                } else {
                    otherKeys.add(String.format("%1$s:%2$s:%3$s", getCollectionName(), keyName, dbQuery.get(keyName)));
                }
            }
        } catch (Exception e) {
            // A formatting failure is only logged and the client is still called with the keys
            // built so far; for an empty query redisQuery stays null.
            LOGGER.error("onCount执行异常, 查询条件:query--" + query + ", collectionName--" + collectionName);
            LOGGER.error(e.getMessage(), e);
        }

        return template.onCount(getCollectionName(), redisQuery, otherKeys);
    }

    /**
     * Picks one of three paths: Lua filtering when any top-level value is a Map or List, a full
     * paged scan when the query has no fields, and otherwise a paged lookup by the combined field
     * keys; errors are logged and rethrown.
     */
    @Override
    protected <T> List<T> onFind(ServiceSession session, RedisClient template, Query query, Class<T> entityClass, String collectionName) {

        List<T> response = new ArrayList<>();
        try {

            List<String> fieldList = new ArrayList<>();
            List<String> operatorList = new ArrayList<>();
            List<Object> argslist = new ArrayList<>();
            Document dbQuery = query.getQueryObject();
            int limit = query.getLimit();
            // Math.toIntExact throws ArithmeticException when skip exceeds the int range, before
            // any Redis call is made.
            int skip = Math.toIntExact(query.getSkip());

            // 无条件查询看成普通查询
            String redisQuery = null;
            // Set once any field needs an operator or list; plain equality fields are still
            // collected, so in a mixed query they become "=" conditions in the Lua call.
            boolean isLuaQuery = false;
            List<String> otherKeys = new ArrayList<>();

            Set<String> keySet = dbQuery.keySet();
            for (String keyName : keySet) {
                Object dbValue = dbQuery.get(keyName);

                // Keys are built for every field, operator fields included, but only the plain
                // condition path reads them.
                if (StringUtils.isEmpty(redisQuery)) {
                    redisQuery = String.format("%1$s:%2$s:%3$s", getCollectionName(), keyName, dbValue);
                } else {
                    otherKeys.add(String.format("%1$s:%2$s:%3$s", getCollectionName(), keyName, dbValue));
                }

                // Each supported operator adds one entry to each of the three lists at the same
                // index, keeping them aligned; operators other than the eight below add nothing.
                // e.g. {age: {$gte:18, $lt:30}} adds age ">=" 18 and age "<" 30.
                if (dbValue instanceof Map) {
                    isLuaQuery = true;
                    @SuppressWarnings("unchecked")
                    Map<String, Object> dataRow = (Map<String, Object>) dbValue;
                    Set<String> operKeys = dataRow.keySet();
                    for (String operKey : operKeys) {
                        Object operValue = dataRow.get(operKey);

                        if ("$eq".equals(operKey)) {
                            fieldList.add(keyName);
                            operatorList.add("=");
                            argslist.add(operValue);
                        }

                        else if ("$gt".equals(operKey)) {
                            fieldList.add(keyName);
                            operatorList.add(">");
                            argslist.add(operValue);
                        }

                        else if ("$gte".equals(operKey)) {
                            fieldList.add(keyName);
                            operatorList.add(">=");
                            argslist.add(operValue);
                        }

                        else if ("$lt".equals(operKey)) {
                            fieldList.add(keyName);
                            operatorList.add("<");
                            argslist.add(operValue);
                        }

                        else if ("$lte".equals(operKey)) {
                            fieldList.add(keyName);
                            operatorList.add("<=");
                            argslist.add(operValue);
                        }

                        else if ("$ne".equals(operKey)) {
                            fieldList.add(keyName);
                            operatorList.add("!=");
                            argslist.add(operValue);
                        }

                        else if ("$regex".equals(operKey)) {
                            // The pattern value is passed as given under the "like" operator.
                            fieldList.add(keyName);
                            operatorList.add("like");
                            argslist.add(operValue);
                        }

                        else if ("$in".equals(operKey)) {
                            fieldList.add(keyName);
                            operatorList.add("in");
                            // A list value is passed as is, while a single value is wrapped below,
                            // so "in" always receives a list.
                            if (operValue instanceof List) {
                                argslist.add(operValue);
                                continue;
                            }
                            List<Object> sublist = new ArrayList<>();
                            sublist.add(operValue);
                            argslist.add(sublist);
                        }
                    }
                    // Skips the plain-equality handling below for this field.
                    continue;
                }

                // 处理in列表转换
                if (dbValue instanceof List) {
                    // A bare list value is treated the same as $in.
                    isLuaQuery = true;
                    fieldList.add(keyName);
                    operatorList.add("in");
                    argslist.add(dbValue);
                    continue;
                }

                // 纯=查询
                fieldList.add(keyName);
                // Any other value is an equality condition for the Lua path.
                operatorList.add("=");
                argslist.add(dbValue);
            }

            if (isLuaQuery) {

                // The client returns only the matching ids; paging is applied here in memory.
                List<String> results = template.onQueryIdsByLua(getCollectionName(), fieldList, operatorList, argslist);

                LOGGER.info("... queryByLua 查询到结果集：" + results.size());
                // Clamps both ends to the result size: with 12 ids, skip 5 and limit 10 gives
                // subList(5, 12), seven ids; limit 0 keeps everything from skip; skip 20 gives an
                // empty list.
                results = results.subList(Math.min(skip, results.size()), limit > 0 ? Math.min(skip + limit, results.size()) : results.size());

                // 将结果装入相应数据载体
                for (String id : results) {
                    // Each id costs one more client call to load the stored hash, which fastjson
                    // re-serialises and parses into entityClass.
                    Map<String, String> dataMap = template.onQueryById(getCollectionName(), id);
                    String data = com.alibaba.fastjson.JSON.toJSONString(dataMap);
                    T dataRow = JSON.parseObject(data, entityClass);
                    response.add(dataRow);
                }
            } else if (keySet.size() < 1) {

                // 无条件查询
                List<Map<String, String>> dataList = template.onQueryPage(getCollectionName(), skip + 1, limit, RedisConstant.Sort.nosort);

                // The paged scan above receives skip + 1, so skip 0 is sent as 1, while limit goes
                // unchanged.
                for (Map<String, String> dataMap : dataList) {
                    String data = com.alibaba.fastjson.JSON.toJSONString(dataMap);
                    T dataRow = JSON.parseObject(data, entityClass);
                    response.add(dataRow);
                }
            } else {

                // 普通查询
                List<String> dataList = template.onQueryPageByCondition(RedisConstant.Sort.nosort, getCollectionName(), skip, limit, redisQuery, otherKeys);
                // Ids are loaded in one batch call; skip and limit went to the client here rather
                // than being applied in memory as on the Lua path.
                List<Object> mapList = template.onQueryByIdList(getCollectionName(), dataList);

                for (Object dataMap : mapList) {
                    String data = com.alibaba.fastjson.JSON.toJSONString(dataMap);
                    T dataRow = JSON.parseObject(data, entityClass);
                    response.add(dataRow);
                }
            }
        } catch (Exception e) {
            LOGGER.error("onFind执行异常, 查询条件:query--" + query + ", collectionName--" + collectionName);
            LOGGER.error(e.getMessage(), e);
            // Rethrows after logging, so callers see the original exception.
            throw e;
        }
        return response;
    }

    /**
     * Builds the document a new row would get from an upsert: $set fields first, then
     * $setOnInsert, then the query fields, later ones overwriting equal keys; e.g. $set {a:1},
     * $setOnInsert {a:2}, query {id:7} gives {a:2, id:7}. Values under those keys that are not
     * Documents are ignored.
     */
    @SuppressWarnings("unchecked")
    protected org.bson.Document onDefaultRowInsert(Query query, Update update) {

        org.bson.Document dbInsert = new org.bson.Document();
        org.bson.Document dbUpdateObject = update.getUpdateObject();

        Object oDataSet = dbUpdateObject.get("$set");
        Object oDataInsert = dbUpdateObject.get("$setOnInsert");
        if (oDataSet != null && oDataSet instanceof org.bson.Document) {
            dbInsert.putAll((org.bson.Document) oDataSet);
        }
        if (oDataInsert != null && oDataInsert instanceof org.bson.Document) {
            dbInsert.putAll((org.bson.Document) oDataInsert);
        }
        dbInsert.putAll(query.getQueryObject());
        return dbInsert;
    }

    /**
     * Passes $set fields as the update row and $setOnInsert plus query fields as the insert row,
     * keyed by the query's value for the key field; other update operators are not read, and
     * operator names match case-insensitively.
     */
    @Override
    @SuppressWarnings("unchecked")
    protected void onUpsert(ServiceSession session, RedisClient template, Query query, Update update, String collectionName) {

        org.bson.Document dbQuery = query.getQueryObject();
        // castToString turns a numeric key such as 42 into "42", so rows are keyed by text.
        String primaryKey = TypeUtils.castToString(dbQuery.get(getKeyfieldName()));

        Map<String, Object> updateRow = new HashMap<>();
        Map<String, Object> InsertRow = new HashMap<>();

        Set<String> keys = (update.getUpdateObject()).keySet();
        for (String keyname : keys) {

            if ("$set".equalsIgnoreCase(keyname)) {
                org.bson.Document updateMap = (org.bson.Document) update.getUpdateObject().get(keyname);
                updateRow.putAll(updateMap);
                continue;
            }

            if ("$setOnInsert".equalsIgnoreCase(keyname)) {
                org.bson.Document insertMap = (org.bson.Document) update.getUpdateObject().get(keyname);
                InsertRow.putAll(insertMap);
                continue;
            }
        }
        // Query fields go in last, overwriting any $setOnInsert value of the same name.
        InsertRow.putAll(dbQuery);
        template.onRowUpsert(getCollectionName(), updateRow, InsertRow, primaryKey, getIndexFields(), getKeepSeconds());
    }

    /**
     * Same write as onInsert, but reports one row written.
     */
    @Override
    protected int onInsertd(ServiceSession session, RedisClient template, JSONObject dataRow, String collectionName) {
        String primaryKey = dataRow.getString(getKeyfieldName());
        template.onRowInsert(getCollectionName(), dataRow, primaryKey, getIndexFields(), getKeepSeconds());
        return 1;
    }

    @Override
    protected void onInsert(ServiceSession session, RedisClient template, JSONObject dataRow, String collectionName) {
        String primaryKey = dataRow.getString(getKeyfieldName());
        template.onRowInsert(getCollectionName(), dataRow, primaryKey, getIndexFields(), getKeepSeconds());
    }

    /**
     * Deletes by the key field's value in the query; other query fields do not select rows.
     */
    @Override
    protected void onRemove(ServiceSession session, RedisClient template, Query query, String collectionName) {
        org.bson.Document dbQuery = query.getQueryObject();
        String primaryKey = TypeUtils.castToString(dbQuery.get(getKeyfieldName()));
        template.onRowDelete(getCollectionName(), primaryKey, getIndexFields());
    }

    /**
     * The shorter overloads fall back to getCollectionName and getBeanClass, and the JSONObject
     * overloads go through StorageQuery.toQuery first.
     */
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

    /**
     * Fetches at most one row by building a query from the given one with limit 1; returns null
     * when nothing matches.
     */
    public <T> T dataQueryFirst(ServiceSession session, Query query, String collectionName, Class<T> classzz) {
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
     * collectionName reaches onFind but only appears in its log messages; the Redis keys always
     * use getCollectionName.
     */
    public <T> List<T> dataQuery(ServiceSession session, Query query, String collectionName, Class<T> classzz) {
        return onFind(session, getTemplate(), query, classzz, collectionName);
    }

}
