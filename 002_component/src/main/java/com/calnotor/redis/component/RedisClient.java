/*
 * Keeps table-like rows in Redis and serves queries over them through a Spring
 * StringRedisTemplate. Each row is a hash at "table:primaryKey". The key "table" is a sorted set
 * of primary keys scored by write timestamp. Each "table:field:value" key is a set of the primary
 * keys holding that value, and "redis_table" is a set of table names. Inserts, upserts and deletes
 * queue all of their commands in one MULTI/EXEC transaction, then check the EXEC replies by
 * position to build a {code, error} map. Reads use hashes, sorted-set ranges, set intersections,
 * SORT or Lua scripts, and a write or read that fails or takes over one second logs the Redis INFO
 * and SLOWLOG through SysMonitorUtils.
 */
package com.calnotor.redis.component;

import com.alibaba.fastjson.JSONObject;
import com.calnotor.redis.constant.RedisConstant;
import com.calnotor.redis.util.DateUtils;
import com.calnotor.redis.util.ListUtils;
import com.calnotor.redis.util.LuaUtil;
import com.calnotor.sysmonitor.SysMonitorUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.apache.commons.collections4.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.dao.DataAccessException;
import org.springframework.data.redis.connection.RedisConnection;
import org.springframework.data.redis.connection.StringRedisConnection;
import org.springframework.data.redis.core.HashOperations;
import org.springframework.data.redis.core.ListOperations;
import org.springframework.data.redis.core.RedisCallback;
import org.springframework.data.redis.core.RedisConnectionUtils;
import org.springframework.data.redis.core.RedisOperations;
import org.springframework.data.redis.core.SessionCallback;
import org.springframework.data.redis.core.SetOperations;
import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.data.redis.core.ValueOperations;
import org.springframework.data.redis.core.ZSetOperations;
import org.springframework.data.redis.core.query.SortQuery;
import org.springframework.data.redis.core.script.DefaultRedisScript;

import redis.clients.jedis.util.Slowlog;

/**
 * Instances share the cached operation views and the redisInfo field, so concurrent calls on one
 * instance can overwrite each other's redisInfo snapshot.
 */
public class RedisClient {

    private final Logger logger = LoggerFactory.getLogger(RedisClient.class);

    private StringRedisTemplate stringRedisTemplate;

    private HashOperations<String, String, String> opsForHash;
    private ZSetOperations<String, String> opsForZSet;
    private SetOperations<String, String> opsForSet;
    private ValueOperations<String, String> opsForValue;
    private ListOperations<String, String> opsForList;
    private String itemName = null;
    /**
     * Holds the latest INFO snapshot as JSON; getRedisInfo writes it and also returns it.
     */
    private String redisInfo ="";

    /**
     * Builds the hash, sorted-set, set, value and list views once, so the query methods can skip
     * the template's factory calls each time.
     */
    public RedisClient(StringRedisTemplate stringRedisTemplate) {
        this.stringRedisTemplate = stringRedisTemplate;
        this.opsForHash = stringRedisTemplate.opsForHash();
        this.opsForZSet = stringRedisTemplate.opsForZSet();
        this.opsForSet = stringRedisTemplate.opsForSet();
        this.opsForValue = stringRedisTemplate.opsForValue();
        this.opsForList = stringRedisTemplate.opsForList();
    }

    /**
     * Queues EXPIRE on the row hash, the table's sorted set and each index set the row belongs to.
     * It is called inside the MULTI block, so the replies land in the EXEC list after every index
     * reply that callers check. The index key uses the same "table:field:value" form as the insert
     * path. For example, table "user", field "city" and value "SH" give "user:city:SH". The expiry
     * covers the whole table's sorted set, so each call resets the TTL of every key in that set,
     * not just this row's.
     */
    public void setKeyExpire(RedisOperations<String, Object> operations,
                             String tableName,Map<String, Object> dataRow,List<String> indexFields,String hashKey,String zsetKey,int seconds )
    {
        //如果设置过期时间则为table对应的keys添加expire
        operations.expire(hashKey, seconds, TimeUnit.SECONDS);
        operations.expire(zsetKey, seconds, TimeUnit.SECONDS);
        if (indexFields!=null) {
            for (int i = 0; i < indexFields.size(); i++) {
                String indexKey = tableName + ":" + indexFields.get(i) + ":" + dataRow.get(indexFields.get(i));
                //indexKey设置过期时间
                operations.expire(indexKey, seconds, TimeUnit.SECONDS);
            }
        }
    }

    /**
     * onRowInsert 数据插入
     *
     * @param tableName  表名
     * @param dataRow    数据内容
     * @param primaryKey 主键
     * @param indexFields  建立索引的字段列表
     * <p>
     * return 数据更新的结果
     */
    public Map<String,String> onRowInsert(final String tableName, final Map<String, Object> dataRow,final String primaryKey, final List<String> indexFields,final int seconds) {
        long startTime = System.currentTimeMillis();
        String code = "0",error = "";
        List<Object> results = null;
        Map<String,String> resultMap = new HashMap<>();
        try {
            // Fails fast, before any Redis call, on an empty primary key or on index field names
            // that ListUtils rejects. The catch block then turns the exception message into the
            // error entry with code "-1".
            if(primaryKey == null || "".equals(primaryKey)){
                throw  new Exception("数据主键不能为空！");
            }else if (indexFields!=null && ListUtils.checkIsEmpty(indexFields)) {
                throw  new Exception("索引字段中包含空有null数据和空字符串数据，请重新检查！");
            }else {

                // Replaces every value in the caller's map in place with its String form, and null
                // with "". The template's string serializers accept only Strings, and Redis cannot
                // store null, so the caller sees the converted map afterwards.
                for (Map.Entry<String, Object> entry : dataRow.entrySet()) {
                    if (null == entry.getValue()) {
                        entry.setValue("");
                    } else {
                        entry.setValue(entry.getValue().toString());
                    }
                }

                // A SessionCallback keeps MULTI, the queued commands and EXEC on one connection.
                // The commands inside return nothing useful until EXEC, which yields every reply
                // in the order the commands were queued.
                results = stringRedisTemplate.execute(new SessionCallback<List<Object>>() {
                    @Override
                    public List<Object> execute(RedisOperations operations) throws DataAccessException {
                        // 开启事务
                        operations.multi();

                        //保存数据到hash
                        String hashKey = String.format("%1$s:%2$s", tableName, primaryKey);
                        // Writes every field of the row with a single HMSET; fields of an existing
                        // hash that are not in dataRow are left as they were.
                        operations.opsForHash().putAll(hashKey, dataRow);

                        //index:新增或者覆盖其后面的下标
                        long stampTime = DateUtils.getCurrentTimeStamps();
                        // The table's sorted set is named after the table alone. Re-inserting the
                        // same key only updates its score to the new timestamp.
                        String zsetKey = tableName;
                        operations.opsForZSet().add(zsetKey, primaryKey, stampTime);
                        //如果index字段不等于空则添加
                        if (indexFields != null) {
                            //set:添加记录时有字段没有建索引则直接在这添加
                            for (int i = 0; i < indexFields.size(); i++) {
                                // A null field value becomes the text "null" in the key, because
                                // the string concatenation turns null into "null".
                                String indexKey = tableName + ":" + indexFields.get(i) + ":" + dataRow.get(indexFields.get(i));
                                operations.opsForSet().add(indexKey, primaryKey);
                            }
                        }
                        // Records the table name so the table can be found again. Being a set,
                        // repeated inserts leave one entry.
                        operations.opsForSet().add("redis_table", tableName);
                        //如果设置过期时间则为table对应的keys添加expire
                        if (seconds > 0) {
                            setKeyExpire(operations, tableName, dataRow, indexFields, hashKey, zsetKey, seconds);
                        }
                        // EXEC replies line up with the queued order: the ZADD reply, then one
                        // SADD reply per index field, then the redis_table SADD, then any EXPIRE
                        // replies.
                        return operations.exec();
                    }
                });
            }
            // If the validation threw, control has already left for the catch block, so results
            // here is whatever EXEC returned.
            logger.info("...  insertData transaction result: " + results.toString());

            // An empty or null reply list is reported as a failed transaction rather than as a
            // partial result.
            if (CollectionUtils.isEmpty(results)) {
                error = "redis执行事务异常!";
                //处理redis事务异常
                code = "-1";
            }else {
                //hash: exec() leaves out HMSET's status reply, and ZADD comes back as a Boolean
                //zadd
                if (!(results.get(0) instanceof Boolean)) {
                    if ("".equals(error)) {
                        error = tableName + ":" + primaryKey + "--" + "时间戳数据操作失败, 请重试一次, 超过三次请联系redis管理员！";
                    } else {
                        error = error + "||" + tableName + ":" + primaryKey + "--" + "时间戳数据操作失败, 请重试一次, 超过三次请联系redis管理员！";
                    }
                    code = "-1";
                }
                //sadd
                if (indexFields != null) {
                    for (int i = 0; i < indexFields.size(); i++) {
                        // SADD for index field i sits at position 1 + i, right after the ZADD
                        // reply at 0. For two index fields, positions 1 and 2 are checked, and
                        // each non-Long reply appends one more message joined by "||".
                        if (!(results.get(1 + i) instanceof Long)) {
                            if ("".equals(error)) {
                                error = tableName + ":" + primaryKey + "--" + "redis索引数据操作失败, 请重试一次, 超过三次请联系redis管理员！";
                            } else {
                                error = error + "||" + tableName + ":" + primaryKey + "--" + "redis索引数据操作失败, 请重试一次, 超过三次请联系redis管理员！";
                            }
                            code = "-1";
                        }
                    }
                }
            }
        }catch (Exception e){
            // Any exception from validation or Redis ends up here, and its message replaces any
            // error built so far.
            logger.error(tableName + ":" + primaryKey + "insertData执行异常------" + "errorMessage:" + e.getMessage());
            logger.error(e.getMessage(),e);
            error = e.getMessage();
            code = "-1";
        }finally {
            // The finally block fills the result map on both the success and failure paths, so
            // callers always get both keys.
            resultMap.put("code",code);
            resultMap.put("error",error);
        }
        long endTime = System.currentTimeMillis();
        logger.info("onRowInsert执行时间【{}】",endTime - startTime);
        // Gathers the SLOWLOG and INFO snapshots only on failure or when the call took over 1000
        // ms, and keeps any monitoring error out of the returned result.
        if(code == "-1" || endTime - startTime > 1000){
            try {
                String slowLog = getSlowLog(stringRedisTemplate, System.currentTimeMillis());
                redisInfo = getRedisInfo(stringRedisTemplate, System.currentTimeMillis());
                SysMonitorUtils.logRedisInfo(redisInfo, slowLog);
                SysMonitorUtils.logSystemInfo();
            }catch (Exception e){
                logger.error(e.getMessage(),e);
            }
        }

        return resultMap;
    }

    /**
     * onRowUpsert 主键存在数据更新,不存在则插入
     *
     * @param tableName  表名
     * @param updateRow  数据内容
     * @param insertRow  插入数据内容
     * @param primaryKey 主键
     * @param indexFields 建立索引的字段列表
     * <p>
     * return 数据更新的结果
     */
    public Map<String,String> onRowUpsert(final String tableName, final Map<String, Object> updateRow, final Map<String,Object> insertRow ,final String primaryKey, final List<String> indexFields,final int seconds) {
        long startTime = System.currentTimeMillis();
        String code = "0",error = "";
        List<Object> results = null;
        Map<String,String> resultMap = new HashMap<>();
        try {
            if(primaryKey == null || "".equals(primaryKey)){
                throw  new Exception("数据主键不能为空！");
            }else if (indexFields!=null && ListUtils.checkIsEmpty(indexFields)) {
                throw  new Exception("索引字段中包含空有null数据和空字符串数据，请重新检查！");
            }else {

                //update
                for (Map.Entry<String, Object> entry : updateRow.entrySet()) {
                    if (null == entry.getValue()) {
                        entry.setValue("");
                    } else {
                        entry.setValue(entry.getValue().toString());
                    }
                }

                //获取原记录
                final Map<String, String> data = opsForHash.entries(tableName + ":" + primaryKey);

                // 原记录不存在时合并插入数据
                if ((data == null || data.isEmpty()) && insertRow != null) {
                    // With no stored record (empty hash), the insert fields are merged over the
                    // update fields in string form, and insertRow wins on shared keys. For
                    // example, update {name:a} and insert {name:b, age:3} give {name:b, age:"3"}.
                    for (Map.Entry<String, Object> entry : insertRow.entrySet()) {
                        if (null == entry.getValue()) {
                            updateRow.put(entry.getKey(), "");
                        } else {
                            updateRow.put(entry.getKey(), entry.getValue().toString());
                        }
                    }
                }

                // The old record, read before MULTI, supplies the previous index values. Reads
                // queued inside the transaction would give no value until EXEC.
                results = stringRedisTemplate.execute(new SessionCallback<List<Object>>() {
                    @Override
                    public List<Object> execute(RedisOperations operations) throws DataAccessException {
                        // 开启事务
                        operations.multi();
                        //保存数据到hash
                        String hashKey = tableName + ":" + primaryKey;
                        // HMSET only overwrites the given fields, so stored fields that are absent
                        // from updateRow keep their values.
                        operations.opsForHash().putAll(hashKey, updateRow);

                        long stampTime = DateUtils.getCurrentTimeStamps();
                        String zsetKey = tableName;
                        //第一个下标，第二次覆盖其下标的值
                        operations.opsForZSet().add(zsetKey, primaryKey, stampTime);
                        if (indexFields != null) {
                            //set:添加记录时有字段没有建索引则直接在这添加
                            if (data != null) {
                                // For each index field, the key is removed from the set of its old
                                // value and added to the set of its new one. With old city=BJ and
                                // update city=SH, "t:city:BJ" loses the key and "t:city:SH" gains
                                // it. The new value falls back to the old one when the update
                                // omits the field. For a new record data is empty, so the old key
                                // ends in "null", but the SREM is still queued.
                                for (int i = 0; i < indexFields.size(); i++) {
                                    //删除原有索引数据
                                    String deleteKey = tableName + ":" + indexFields.get(i) + ":" + data.get(indexFields.get(i));
                                    operations.opsForSet().remove(deleteKey, primaryKey);
                                    //添加新的索引数据
                                    String indexKey = tableName + ":" + indexFields.get(i) + ":" + (updateRow.containsKey(indexFields.get(i)) ? updateRow.get(indexFields.get(i)) : data.get(indexFields.get(i)));
                                    // When data is not null, each index field queues one SREM
                                    // followed by one SADD, which is the two-replies-per-field
                                    // layout the later check walks.
                                    operations.opsForSet().add(indexKey, primaryKey);
                                }
                            } else {
                                for (int i = 0; i < indexFields.size(); i++) {
                                    String indexKey = tableName + ":" + indexFields.get(i) + ":" + updateRow.get(indexFields.get(i));
                                    operations.opsForSet().add(indexKey, primaryKey);
                                }
                            }

                        }
                        operations.opsForSet().add("redis_table", tableName);
                        //如果设置过期时间则为table对应的keys添加expire
                        if (seconds > 0) {
                            //索引取更新后的整行值,更新中未给出的索引字段沿用原记录
                            Map<String, Object> expireRow = new HashMap<>(data);
                            // Update values overlay the stored row, so the expiry reaches the
                            // index sets the row is in after this write.
                            expireRow.putAll(updateRow);
                            setKeyExpire(operations, tableName, expireRow, indexFields, hashKey, zsetKey, seconds);
                        }
                        return operations.exec();
                    }
                });

            }
            logger.info("...  updateData transaction result: " + results.toString());
            if (CollectionUtils.isEmpty(results)) {
                error = "redis执行事务异常!";
                //处理redis事务异常
                code = "-1";
            }else {
                //hash: exec() leaves out HMSET's status reply, and ZADD comes back as a Boolean
                //zadd
                if (!(results.get(0) instanceof Boolean)) {
                    if ("".equals(error)) {
                        error = tableName + ":" + primaryKey + "--" + "时间戳数据操作失败, 请重试一次, 超过三次请联系redis管理员！";
                    } else {
                        error = error + "||" + tableName + ":" + primaryKey + "--" + "时间戳数据操作失败, 请重试一次, 超过三次请联系redis管理员！";
                    }
                    code = "-1";
                }
                //srem/sadd
                if (indexFields != null) {
                    // Walks 2 × (number of index fields) replies after the ZADD at position 0. For
                    // one field, position 1 is the SREM and position 2 is the SADD, and each must
                    // be a Long.
                    for (int i = 0; i < indexFields.size() * 2; i++) {
                        if (!(results.get(1 + i) instanceof Long)) {
                            if ("".equals(error)) {
                                error = tableName + ":" + primaryKey + "--" + "redis索引数据操作失败, 请重试一次, 超过三次请联系redis管理员！";
                            } else {
                                error = error + "||" + tableName + ":" + primaryKey + "--" + "redis索引数据操作失败, 请重试一次, 超过三次请联系redis管理员！";
                            }
                            code = "-1";
                        }
                    }
                }
            }
        }catch (Exception e){
            logger.error(tableName + ":" + primaryKey + "updateData执行异常------" + "errorMessage:" + e.getMessage());
            logger.error(e.getMessage(),e);
            error = e.getMessage();
            code = "-1";
        }finally {
            resultMap.put("code",code);
            resultMap.put("error",error);
        }
        long endTime = System.currentTimeMillis();
        logger.info("onRowUpsert执行时间【{}】",endTime - startTime);
        // Same monitoring rule as the insert path: failure or more than 1000 ms triggers the INFO
        // and SLOWLOG capture.
        if(code == "-1" || endTime - startTime > 1000){
            try {
                String slowLog = getSlowLog(stringRedisTemplate, System.currentTimeMillis());
                redisInfo = getRedisInfo(stringRedisTemplate, System.currentTimeMillis());
                SysMonitorUtils.logRedisInfo(redisInfo, slowLog);
                SysMonitorUtils.logSystemInfo();
            }catch (Exception e){
                logger.error(e.getMessage(),e);
            }
        }

        return resultMap;
    }
    /**
     * 删除数据
     *
     * @param tableName   表名
     * @param primaryKey    主键id
     * @param indexFields 建立索引的字段列表
     * <p>
     * return 数据删除的结果
     */

    public Map<String,String> onRowDelete(final String tableName, final String primaryKey, final List<String> indexFields) {
        long startTime = System.currentTimeMillis();
        String code = "0",error = "";
        List<Object> results = null;
        Map<String,String> resultMap = new HashMap<>();
        try {
            if(primaryKey == null || "".equals(primaryKey)){
                throw  new Exception("数据主键不能为空！");
            }else if (indexFields!=null && ListUtils.checkIsEmpty(indexFields)) {
                throw  new Exception("索引字段中包含空有null数据和空字符串数据，请重新检查！");
            }else {
                //获取原记录
                final Map<String, String> data = opsForHash.entries(tableName + ":" + primaryKey);
                //表中除本行外已无数据时才从redis_table移除
                final boolean lastRow = opsForZSet.size(tableName) <= (opsForZSet.score(tableName, primaryKey) == null ? 0 : 1);
                results = stringRedisTemplate.execute(new SessionCallback<List<Object>>() {
                    @Override
                    public List<Object> execute(RedisOperations operations) throws DataAccessException {
                        operations.multi();
                        // Both the old record and the table's size were read before MULTI. The old
                        // record supplies the index values whose sets must drop this key.
                        operations.delete(tableName + ":" + primaryKey);

                        //zrem操作成功返回1
                        operations.opsForZSet().remove(tableName, primaryKey);
                        //如果index字段不等于空则删除对应字段值索引
                        if (indexFields != null) {
                            //set
                            for (int i = 0; i < indexFields.size(); i++) {
                                // A missing record gives an empty map, so data.get returns null
                                // and the SREM targets a key ending in "null".
                                if (data != null) {
                                    String columnKey = tableName + ":" + indexFields.get(i) + ":" + data.get(indexFields.get(i));
                                    //删除索引对应的数据
                                    operations.opsForSet().remove(columnKey, primaryKey);
                                }
                            }
                        }
                        // lastRow compares the table's size with 1 if this key is a member, or 0
                        // if it is not. A size of 1 with this key as a member gives 1 <= 1, so the
                        // table leaves redis_table. A size of 3 keeps it.
                        if (lastRow) {
                            operations.opsForSet().remove("redis_table", tableName);
                        }
                        return operations.exec();
                    }
                });
            }
            logger.info("...  deleteData transaction result: " + results.toString());
            if (CollectionUtils.isEmpty(results)) {
                error = "redis执行事务异常!";
                //处理redis事务异常
                code = "-1";
            }else {
                // Reply layout for delete: DEL at position 0, ZREM at 1, then one SREM per index
                // field from position 2, then the optional redis_table SREM. Each reply is a Long
                // count.
                if (!(results.get(0) instanceof Long)) {
                    error = tableName + ":" + primaryKey + "--" + "业务数据操作失败, 请重试一次, 超过三次请联系redis管理员！";
                    code = "-1";
                }
                //zrem
                if (!(results.get(1) instanceof Long)) {
                    if ("".equals(error)) {
                        error = tableName + ":" + primaryKey + "--" + "时间戳数据操作失败, 请重试一次, 超过三次请联系redis管理员！";
                    } else {
                        error = error + "||" + tableName + ":" + primaryKey + "--" + "时间戳数据操作失败, 请重试一次, 超过三次请联系redis管理员！";
                    }
                    code = "-1";
                }
                //srem  索引判等
                if (indexFields != null) {
                    for (int i = 0; i < indexFields.size(); i++) {
                        if (!(results.get(2 + i) instanceof Long)) {
                            if ("".equals(error)) {
                                error = tableName + ":" + primaryKey + "--" + "redis索引数据操作失败, 请重试一次, 超过三次请联系redis管理员！";
                            } else {
                                error = error + "||" + tableName + ":" + primaryKey + "--" + "redis索引数据操作失败, 请重试一次, 超过三次请联系redis管理员！";
                            }
                            code = "-1";
                        }
                    }
                }
            }
        }catch (Exception e){
            logger.error(tableName + ":" + primaryKey + "deleteData执行异常------" + "errorMessage:" + e.getMessage());
            logger.error(e.getMessage(),e);
            error = e.getMessage();
            code = "-1";
        }finally {
            resultMap.put("code",code);
            resultMap.put("error",error);
        }
        long endTime = System.currentTimeMillis();
        logger.info("onRowDelete执行时间【{}】",endTime - startTime);
        // Delete failures log only the system information and skip the Redis INFO and SLOWLOG
        // capture done by the other writes.
        if(code == "-1"){
            SysMonitorUtils.logSystemInfo();
        }

        return resultMap;

    }

    /**
     * onQueryById 查询数据
     *
     * @param tableName   表名
     * @param id 需要查询的id
     * <p>
     * return 数据的字典
     */
    public Map<String,String> onQueryById(String tableName, String id) {

        String error = null;
        long startTime = System.currentTimeMillis();
        Map<String, String> dataMap = new HashMap<String, String>();
        try {
            // HGETALL returns an empty map for a missing key. On an exception the method still
            // returns the empty map it started with, so callers cannot tell an error from an
            // absent row.
            dataMap = opsForHash.entries(tableName + ":" + id);
        }catch (Exception e){
            logger.info(tableName + ":" + id + " ----queryDataById执行异常, errorMessage:" + e.getMessage());
            logger.error(e.getMessage(),e);
            error = e.getMessage();
        }finally {
            // Releases any connection the factory has bound to the current thread, so a thread
            // that runs many queries does not keep one held.
            RedisConnectionUtils.unbindConnection(stringRedisTemplate.getConnectionFactory());
        }
        long endTime = System.currentTimeMillis();
        logger.info("onQueryById执行时间【{}】",endTime - startTime);
        if(endTime - startTime > 1000){
            try {
                String slowLog = getSlowLog(stringRedisTemplate, System.currentTimeMillis());
                redisInfo = getRedisInfo(stringRedisTemplate, System.currentTimeMillis());
                SysMonitorUtils.logRedisInfo(redisInfo, slowLog);
            }catch (Exception e){
                logger.error(e.getMessage(),e);
            }
        }

        return dataMap;

    }

    /**
     * onQueryByIdList 批量查询数据
     *
     * @param tableName   表名
     * @param ids id列表
     * <p>
     * return 数据列表
     */
    public List<Object> onQueryByIdList(final String tableName, final List<String> ids) {

        String error = null;
        long startTime = System.currentTimeMillis();
        List<Object> dataList = new ArrayList<>();
        try {
            if(ids.size() > 1) {
                // With two or more ids, all HGETALL calls go out in one pipeline. The replies come
                // back in id order, one map per id.
                dataList = stringRedisTemplate.executePipelined(new RedisCallback<Object>() {
                    @Override
                    public Object doInRedis(RedisConnection connection) throws DataAccessException {
                        StringRedisConnection stringRedisConn = (StringRedisConnection) connection;
                        for (String id : ids) {
                            String key = tableName + ":" + id;
                            stringRedisConn.hGetAll(key);
                        }
                        // executePipelined takes its results from the pipeline replies, and the
                        // callback has to return null.
                        return null;
                    }
                });
            }else if (ids.size() == 1){
                // A single id skips the pipeline and uses a plain HGETALL. An empty list returns
                // an empty result, and a null list throws and is caught.
                String id = ids.get(0);
                Map<String, String> map = opsForHash.entries(tableName + ":" + id);
                dataList.add(map);
            }
        }catch (Exception e){
            logger.info(tableName + ":" + ids + " ----onQueryByIdList1执行异常, errorMessage:" + e.getMessage());
            logger.error(e.getMessage(),e);
            error = e.getMessage();
        }finally {
            RedisConnectionUtils.unbindConnection(stringRedisTemplate.getConnectionFactory());
        }
        long endTime = System.currentTimeMillis();
        logger.info("onQueryByIdList执行时间【{}】",endTime - startTime);
        if(error != null || endTime - startTime > 1000){
            try {
                String slowLog = getSlowLog(stringRedisTemplate, System.currentTimeMillis());
                redisInfo = getRedisInfo(stringRedisTemplate, System.currentTimeMillis());
                SysMonitorUtils.logRedisInfo(redisInfo, slowLog);
                SysMonitorUtils.logSystemInfo();
            }catch (Exception e){
                logger.error(e.getMessage(),e);
            }
        }

        return dataList;

    }
    /**
     * onQueryPage 分页查询数据
     *
     * @param tableName   表名
     * @param start    开始
     * @param count 每页记录数
     * @param sort  排序规则
     * <p>
     * return 数据的字典
     */
    public List<Map<String,String>> onQueryPage(String tableName, int start, int count, RedisConstant.Sort sort) {

        String error = null;
        long startTime = System.currentTimeMillis();
        List<Map<String,String>> list = new ArrayList<>();
        try {
            Set<String> set = new HashSet<>();
            // start is 1-based for callers and is turned into Redis's 0-based inclusive range.
            // start 1 with count 10 reads ranks 0..9, and start 3 with count 10 reads ranks 2..11.
            start -= 1;
            int stop = start + count - 1;
            if(sort == RedisConstant.Sort.asc) {
                set = opsForZSet.range(tableName, start, stop);
            }else {
                // Any sort value other than asc, including null, reads newest-first by timestamp
                // score.
                set = opsForZSet.reverseRange(tableName, start, stop);
            }

            if(set.size() > 0) {

                // Each id in the page costs its own HGETALL round trip after the range query, so a
                // page of n ids takes n + 1 calls.
                for (String id : set) {
                    Map<String, String> map = opsForHash.entries(tableName + ":" + id);
                    list.add(map);
                }
            }
        }catch (Exception e){
            logger.error("onQueryPage执行异常, 查询条件: sort--" + sort + ",start--" + start + ",count--" + count + ", tableName--" + tableName);
            logger.error(e.getMessage(),e);
            error = e.getMessage();
        }finally {
            RedisConnectionUtils.unbindConnection(stringRedisTemplate.getConnectionFactory());
        }
        long endTime = System.currentTimeMillis();
        logger.info("onQueryPage执行时间【{}】",endTime - startTime);
        if(endTime - startTime > 1000){
            try {
                String slowLog = getSlowLog(stringRedisTemplate, System.currentTimeMillis());
                redisInfo = getRedisInfo(stringRedisTemplate, System.currentTimeMillis());
                SysMonitorUtils.logRedisInfo(redisInfo, slowLog);
            }catch (Exception e){
                logger.error(e.getMessage(),e);
            }
        }

        return list;

    }
    /**
     * onQueryPageByCondition 单表分页数据查询（带筛选条件）
     *
     * @param sort    排序类型
     * @param start    跳行
     * @param count  返回记录数
     * @param query    query字符串
     * @param otherKeys  set集合key
     * <p>
     * return 数据的id列表
     */
    public List<String> onQueryPageByCondition(RedisConstant.Sort sort, String itemName, int start, int count, String query, List<String> otherKeys) {

        String error = null;
        long startTime = System.currentTimeMillis();
        List<String> result = new ArrayList<String>();
        try {

            // A random temp key keeps concurrent condition queries from sharing one intersection
            // result.
            String temp_store_key = "tmpinstore:" + UUID.randomUUID().toString();
            // SINTERSTORE writes the keys present in the query set and in every set in otherKeys
            // into the temp key.
            opsForSet.intersectAndStore(query, otherKeys, temp_store_key);

            // A non-positive count is replaced with 500 before the SORT query is built.
            if (count <= 0) {
                count = 500;
            }

            // LuaUtil builds the SORT over the temp set from the sort order, offset and count; the
            // result is the list of matching primary keys.
            SortQuery<String> sortQuery = LuaUtil.getSortQuery(temp_store_key, null, sort, start, count);
            result = stringRedisTemplate.sort(sortQuery);
            // The temp set is deleted once SORT has returned.
            stringRedisTemplate.delete(temp_store_key);

        }catch (Exception e){
            // On failure the method returns null rather than an empty list, and the itemName
            // parameter only appears in this log line.
            result = null;
            logger.error("queryByCondition执行异常, 查询条件: sort--" + sort + ",itemName--" + itemName + ",start--" + start + ",count--" + count + ",qurey--" + query + ",otherKeys" + otherKeys.toString());
            logger.error(e.getMessage(),e);
            error = e.getMessage();
        }finally {
            RedisConnectionUtils.unbindConnection(stringRedisTemplate.getConnectionFactory());
        }
        long endTime = System.currentTimeMillis();
        logger.info("onQueryPageByCondition执行时间【{}】",endTime - startTime);
        if(endTime - startTime > 1000){
            try {
                String slowLog = getSlowLog(stringRedisTemplate, System.currentTimeMillis());
                redisInfo = getRedisInfo(stringRedisTemplate, System.currentTimeMillis());
                SysMonitorUtils.logRedisInfo(redisInfo, slowLog);
            }catch (Exception e){
                logger.error(e.getMessage(),e);
            }
        }

        return result;

    }
    /**
     * onCount 按条件统计记录数
     *
     * @param query    query字符串
     * @param otherKeys  set集合key
     * <p>
     * return 记录数
     */
    public Long onCount(String itemName, String query, List<String> otherKeys) {
        String error = null;
        long startTime = System.currentTimeMillis();
        Long response = 0l;
        try {

            String temp_store_key = "tmpinstore:" + UUID.randomUUID().toString();
            // With no query, the count is the ZCARD of the sorted set named itemName. Otherwise it
            // is the size SINTERSTORE reports for the intersection of query and otherKeys.
            response = query == null ? opsForZSet.zCard(itemName) : opsForSet.intersectAndStore(query, otherKeys, temp_store_key);
            // The temp key is deleted in both branches; when the ZCARD branch ran, the key was
            // never created.
            stringRedisTemplate.delete(temp_store_key);

        }catch (Exception e){
            logger.error("onCount执行异常, 查询条件: query--" + query + ",otherKeys--" + otherKeys.toString());
            logger.error(e.getMessage(),e);
            error = e.getMessage();
        }finally {
            RedisConnectionUtils.unbindConnection(stringRedisTemplate.getConnectionFactory());
        }
        long endTime = System.currentTimeMillis();
        logger.info("onCount执行时间【{}】",endTime - startTime);
        if(endTime - startTime > 1000){
            try {
                String slowLog = getSlowLog(stringRedisTemplate, System.currentTimeMillis());
                redisInfo = getRedisInfo(stringRedisTemplate, System.currentTimeMillis());

                SysMonitorUtils.logRedisInfo(redisInfo, slowLog);
            }catch (Exception e){
                logger.error(e.getMessage(),e );
            }
        }

        return response;

    }
    /**
     * isTableExists表是否存在
     * @param tableName 表名
     * return boolean
     */

    public boolean isTableExists(String tableName) {

        boolean isExists = true;
        // The sorted set named after the table holds one member per row, so a count of 0 is
        // reported as a missing table.
        long count = opsForZSet.size(tableName);

        if(count== 0 ){
            isExists = false;
        }

        return isExists;
    }

    /**
     * onQueryIdsByLua批量查询id列表
     *
     * @param tableName   表名
     * @param fieldList 字段列表
     * @param operatorList  与字段逻辑相对应的操作列表
     * @param argslist 与字段相对应的数据列表
     * <p>
     * return 数据列表
     *  */
    public List<String> onQueryIdsByLua(String tableName, List<String> fieldList, List<String> operatorList, List<Object> argslist) {

        String error = null;
        long startTime = System.currentTimeMillis();

        // The table, fields, operators and arguments go only into the generated script text, not
        // into the key or argument lists.
        String script = LuaUtil.createLuaScript(tableName, fieldList, operatorList, argslist);
        DefaultRedisScript<List> redisScript = new DefaultRedisScript<List>();
        redisScript.setScriptText(script);
        redisScript.setResultType(List.class);
        List<String> list = new ArrayList<String>();
        // The script gets one key and one argument, both empty strings, so the call passes one
        // entry in KEYS and one in ARGV.
        list.add("");
        List<String> resultIds = null;
        try {
            // On an exception resultIds stays null and is returned as null.
            resultIds = stringRedisTemplate.execute(redisScript, list, "");
        }catch (Exception e){
            logger.error("onQueryIdsByLua执行异常...");
            logger.error(e.getMessage(),e);
            error = e.getMessage();
        }finally {
            RedisConnectionUtils.unbindConnection(stringRedisTemplate.getConnectionFactory());
        }
        long endTime = System.currentTimeMillis();
        logger.info("onQueryIdsByLua执行时间【{}】",endTime - startTime);
        if(endTime - startTime > 1000){
            try {
                String slowLog = getSlowLog(stringRedisTemplate, System.currentTimeMillis());
                redisInfo = getRedisInfo(stringRedisTemplate, System.currentTimeMillis());
                SysMonitorUtils.logRedisInfo(redisInfo, slowLog);
            }catch (Exception e){
                logger.error(e.getMessage(),e);
            }
        }

        return resultIds;
    }

    public String getRedisInfo(StringRedisTemplate stringRedisTemplate,long startTime){

        try {
            // The INFO properties are serialized with fastjson and stored in the redisInfo field.
            // If INFO fails, the method returns the field's previous snapshot instead of an empty
            // string.
            redisInfo = String.valueOf(stringRedisTemplate.execute(new RedisCallback<Object>() {
                @Override
                public String doInRedis(RedisConnection connection) throws DataAccessException {
                    StringRedisConnection stringRedisConn = (StringRedisConnection) connection;
                    redisInfo = JSONObject.toJSONString(stringRedisConn.info());
                    return redisInfo;
                }
            }));
        }catch (Exception e){
            logger.error(e.getMessage(),e);
        }finally {
            RedisConnectionUtils.unbindConnection(stringRedisTemplate.getConnectionFactory());
        }
        logger.info("get redisInfo【{}】",System.currentTimeMillis()-startTime);
        // startTime is used only to log how long the INFO call took.
        return redisInfo;
    }

    public String getSlowLog(StringRedisTemplate stringRedisTemplate,long startTime){
        String slowLog = "";
        try {
            slowLog = String.valueOf(stringRedisTemplate.execute(new RedisCallback<Object>() {
                @Override
                public String doInRedis(RedisConnection connection) throws DataAccessException {
                    StringRedisConnection stringRedisConn = (StringRedisConnection) connection;
                    // Sends the raw SLOWLOG GET 10 command, which returns up to ten of the most
                    // recent slow-log entries as nested reply lists.
                    List<Object> objectList = (List<Object>) stringRedisConn.execute("SLOWLOG", "GET", "10");
                    if(null != objectList && !objectList.isEmpty()) {
                        // Jedis's Slowlog.from parses the raw entries, and the parsed list is
                        // serialized with fastjson.
                        List<Slowlog> result = Slowlog.from(objectList);
                        return JSONObject.toJSONString(result);
                    }
                    // An empty slow log or a failed call both give "", so callers cannot tell them
                    // apart.
                    return  "";
                }

            }));
        }catch (Exception e){
            logger.error(e.getMessage(),e);
        }finally {
            RedisConnectionUtils.unbindConnection(stringRedisTemplate.getConnectionFactory());
        }
        logger.info("get getSlowLog【{}】",System.currentTimeMillis()-startTime);
        return slowLog;
    }
}
