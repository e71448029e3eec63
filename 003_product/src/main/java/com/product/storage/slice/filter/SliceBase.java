/*
 * Loads and serves the partitioning setup: which organizations have a split code, and which tables
 * are partitioned by which field. init opens one Redis connection, loads organizations and then
 * tables into two static ConcurrentHashMaps, and closes the connection. The lookup methods then
 * read those maps. Because the maps are static, every instance and subclass shares them, and
 * loading only adds or overwrites entries and never removes them.
 */
package com.product.storage.slice.filter;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.data.redis.connection.RedisConnection;
import org.springframework.data.redis.connection.RedisConnectionFactory;

public class SliceBase {
    private static Logger log = LoggerFactory.getLogger(SliceBase.class);

    /**
     * 默认日期格式化模式
     */
    public static final String FORMAT_PATTERN = "yyyy-MM-dd HH:mm:ss";

    /**
     * Defaults to true when the property is absent; when false, init loads nothing and the maps
     * keep their current contents.
     */
    @Value("${use.base.slice:true}")
    private boolean useBaseSlice;

    //组织机构集合
    public static final Map<String, String> ORGANIZATION_MAP = new ConcurrentHashMap<String, String>();

    //表集合
    public static final Map<String, String> COLLECTION_MAP = new ConcurrentHashMap<String, String>();

    @Resource(name = "jedisConnectionFactory")
    RedisConnectionFactory redisConnectionFactory;

    /**
     * Reads every member of the posshop:log:update sorted set as an organization code and fetches
     * each posshop:log:<code> hash in one pipeline. Hashes that hold both organizationCode and
     * splitCode are copied into ORGANIZATION_MAP.
     */
    public void initOrganizationMap(RedisConnection conn) {
        long beginTimeMillis = System.currentTimeMillis();
        try {
            // zRange runs before the pipeline opens because its members are needed to build the
            // hash keys, and inside a pipeline replies only arrive at closePipeline.
            Set<byte[]> zSet = conn.zRange("posshop:log:update".getBytes(), 0, -1);
            conn.openPipeline();
            Iterator<byte[]> iter = zSet.iterator();
            String hashKey;
            while (iter.hasNext()) {
                String organizationCode = new String(iter.next());
                hashKey = String.format("posshop:log:%1$s", organizationCode);
                conn.hGetAll(hashKey.getBytes(StandardCharsets.UTF_8));
            }
            // closePipeline returns the HGETALL replies in the order they were queued, one per
            // organization.
            List<Object> resultList = conn.closePipeline();
            for (Object item : resultList) {
                Map<byte[], byte[]> dataMap = (Map<byte[], byte[]>) item;
                // Hashes missing either field are skipped, which leaves any existing entry
                // untouched.
                if (null != dataMap.get("organizationCode".getBytes(StandardCharsets.UTF_8))
                        && null != dataMap.get("splitCode".getBytes(StandardCharsets.UTF_8))) {
                    String organizationCode = new String(dataMap.get("organizationCode".getBytes(StandardCharsets.UTF_8)));
                    String splitCode = new String(dataMap.get("splitCode".getBytes(StandardCharsets.UTF_8)));
                    // The net effect is that a new code is added and a changed split code
                    // overwrites the old one; an equal value is not rewritten.
                    if (!ORGANIZATION_MAP.containsKey(organizationCode)) {
                        ORGANIZATION_MAP.put(organizationCode, splitCode);
                    } else {
                        String previousValue = ORGANIZATION_MAP.get(organizationCode);
                        if (null != previousValue && !previousValue.equals(splitCode)) {
                            ORGANIZATION_MAP.put(organizationCode, splitCode);
                        }
                    }
                }
            }
        } catch (Exception e) {
            // On failure the pipeline is closed so the shared connection is not left pipelined for
            // init's next load. Entries stored before the failure stay, and the exception is not
            // rethrown.
            e.printStackTrace();
            //关闭管道操作
            if (conn.isPipelined()) {
                conn.closePipeline();
            }
            log.info(e.getMessage());
        } finally {
            // Logs start time, end time, elapsed milliseconds and the current time, whether or not
            // loading failed.
            long endTimeMillis = System.currentTimeMillis();
            log.info(String.format("SliceBase.initOrganizationMap() ---> starttime->[%1$s] endtime->[%2$s] usetime->[%3$d] timestamp->[%4$s]"
                    , new SimpleDateFormat(FORMAT_PATTERN).format(new Date(beginTimeMillis))
                    , new SimpleDateFormat(FORMAT_PATTERN).format(new Date(endTimeMillis))
                    , (endTimeMillis - beginTimeMillis)
                    , new SimpleDateFormat(FORMAT_PATTERN).format(new Date())
            ));
        }
    }

    /**
     * Same flow as initOrganizationMap, but over the collection:log:update set and the
     * collection:log:<name> hashes, filling COLLECTION_MAP from the collection and fieldname
     * fields.
     */
    public void initCollectionMap(RedisConnection conn) {
        long beginTimeMillis = System.currentTimeMillis();
        try {
            Set<byte[]> zSet = conn.zRange("collection:log:update".getBytes(StandardCharsets.UTF_8), 0, -1);
            conn.openPipeline();
            Iterator<byte[]> iter = zSet.iterator();
            String hashKey;
            while (iter.hasNext()) {
                String collectionName = new String(iter.next());
                hashKey = String.format("collection:log:%1$s", collectionName);
                conn.hGetAll(hashKey.getBytes(StandardCharsets.UTF_8));
            }
            List<Object> resultList = conn.closePipeline();
            for (Object item : resultList) {
                Map<byte[], byte[]> dataMap = (Map<byte[], byte[]>) item;
                if (null != dataMap.get("collection".getBytes(StandardCharsets.UTF_8))
                        && null != dataMap.get("fieldname".getBytes(StandardCharsets.UTF_8))) {
                    String collectionName = new String(dataMap.get("collection".getBytes(StandardCharsets.UTF_8)));
                    String fieldname = new String(dataMap.get("fieldname".getBytes(StandardCharsets.UTF_8)));
                    if (!COLLECTION_MAP.containsKey(collectionName)) {
                        COLLECTION_MAP.put(collectionName, fieldname);
                    } else {
                        String previousValue = COLLECTION_MAP.get(collectionName);
                        if (null != previousValue && !previousValue.equals(fieldname)) {
                            COLLECTION_MAP.put(collectionName, fieldname);
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            //关闭管道操作
            if (conn.isPipelined()) {
                conn.closePipeline();
            }
            log.info(e.getMessage());
        } finally {
            long endTimeMillis = System.currentTimeMillis();
            log.info(String.format("SliceBase.initCollectionMap() ---> starttime->[%1$s] endtime->[%2$s] usetime->[%3$d] timestamp->[%4$s]"
                    , new SimpleDateFormat(FORMAT_PATTERN).format(new Date(beginTimeMillis))
                    , new SimpleDateFormat(FORMAT_PATTERN).format(new Date(endTimeMillis))
                    , (endTimeMillis - beginTimeMillis)
                    , new SimpleDateFormat(FORMAT_PATTERN).format(new Date())
            ));
        }
    }

    /**
     * Synchronized so that calls on the same instance do not interleave loads. Organizations load
     * first and tables second, over one connection closed in finally. Because initOrganizationMap
     * swallows its exceptions, a failed organization load still lets the table load run.
     */
    public synchronized void init() {
        //判断是否激活基础分片字段方式
        if (useBaseSlice) {
            RedisConnection conn = getConnection(false);
            try {
                //初始化组织机构分片码
                initOrganizationMap(conn);
                //初始化集合使用的分片字段
                initCollectionMap(conn);
            } finally {
                conn.close();
            }
            log.info("分片码完成初始化到内存中");
        }
    }

    /**
     * Returns the shared static map itself, so any change made through it is seen by every user of
     * SliceBase.
     */
    public Map<String, String> getCollectionMap() {
        return COLLECTION_MAP;
    }

    public Map<String, String> getOrganizationMap() {
        return ORGANIZATION_MAP;
    }

    /**
     * Passing true puts the connection into MULTI mode; init passes false.
     */
    private RedisConnection getConnection(boolean enableTransactionSupport) {
        RedisConnection response = redisConnectionFactory.getConnection();
        if (enableTransactionSupport) {
            response.multi();
        }
        return response;
    }

    /**
     * 判断是否属于集合表
     */
    public static boolean isTableWrapper(String tableName, String organizationCode) {
        // True only when the organization has a split code and the table name equals some key
        // ignoring case; the key set is scanned linearly.
        if (ORGANIZATION_MAP.containsKey(organizationCode)) {
            Set<String> collectionSet = COLLECTION_MAP.keySet();
            for (String collectionName : collectionSet) {
                if (tableName.equalsIgnoreCase(collectionName)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * 返回存在的分片字段信息
     *
     * @return 分片字段的信息
     */
    public SplitObject getPartionSplitObject(String collectionName, String organizationCode) {
        // Stays null when isTableWrapper rejects the pair; otherwise a new SplitObject receives
        // the field name and split code.
        SplitObject splitObject = null;
        //分片标记
        String tableName = collectionName.toLowerCase();
        //表集合
        if (isTableWrapper(tableName, organizationCode)) {
            splitObject = new SplitObject();
            //分片字段
            String fieldName = COLLECTION_MAP.get(tableName);
            String splitCode = ORGANIZATION_MAP.get(organizationCode);
            splitObject.setFieldName(fieldName);
            splitObject.setSplitCode(splitCode);
            log.info(String.format("分片号-》【%1$s】-----分片字段-》【%2$s】---门店号-》【%3$s】",
                    splitCode, fieldName, organizationCode));
        }
        return splitObject;
    }

    /**
     * 返回组织机构的分片码
     *
     * @return 分片码,不存在时为空串
     */
    public String getPartionWhere(String collectionName, String organizationCode) {
        // Despite the name, this returns only the split code, or an empty string when the pair is
        // not partitioned.
        String partionKey = "";
        //表集合
        if (isTableWrapper(collectionName, organizationCode)) {
            //门店所属分片信息
            partionKey = ORGANIZATION_MAP.get(organizationCode);
            log.debug(String.format("分片号-》【%1$s】--------门店号-》【%2$s】",
                    partionKey, organizationCode));
        }
        return partionKey;
    }

    /**
     * Pairs a partition field with a split code; toSqlString renders the pair as one equality.
     */
    public static class SplitObject {
        private String splitCode;
        private String fieldName;

        public SplitObject() {
        }

        public String getSplitCode() {
            return splitCode;
        }

        public void setSplitCode(String splitCode) {
            this.splitCode = splitCode;
        }

        public String getFieldName() {
            return fieldName;
        }

        public void setFieldName(String fieldName) {
            this.fieldName = fieldName;
        }

        @Override
        public String toString() {
            return "SliceCode{" +
                    "splitCode='" + splitCode + '\'' +
                    ", fieldName='" + fieldName + '\'' +
                    '}';
        }

        /**
         * 转为sql字符串
         *
         * @return sql字符串
         */
        public String toSqlString() {
            // Example: field shop_id and code P1 give shop_id='P1', with no spaces and no alias.
            return fieldName + "='" + splitCode + "'";
        }
    }

}
