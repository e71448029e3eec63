/*
 * Decides from plain SQL text whether a statement touches a partitioned table for an organization,
 * and builds the matching equality condition. It reads the inherited ORGANIZATION_MAP and
 * COLLECTION_MAP.
 */
package com.product.storage.slice.filter;

import com.alibaba.druid.util.StringUtils;

import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CollectionSliceWrapper extends CollectionSQLWrapper {
    public final static Logger logger = LoggerFactory.getLogger(CollectionSliceWrapper.class);

    /**
     * 判断是否属于集合表
     */
    protected boolean isWrapper(String sqlSelect, String organizationCode) {
        String message = "";

        // If the organization has no split code, the SQL is not scanned and false is returned.
        if (ORGANIZATION_MAP.containsKey(organizationCode)) {
            message = String.format("组织机构【%1$s】存在分片定义", organizationCode);
            //切分后的sql关键字
            String[] sqlKeys = sqlSelect.split("[\\s]+");
            //表集合
            Set<String> collectionSet = COLLECTION_MAP.keySet();
            // Each whitespace-separated token is lowercased and must equal a table key exactly, so
            // orders matches but orders, or db.orders does not.
            for (String collectionName : collectionSet) {
                for (String key : sqlKeys) {
                    //匹配到任意一个表立即返回
                    if (key.toLowerCase().equals(collectionName)) {
                        logger.info("--->{},匹配表:{}", message, collectionName);
                        return true;
                    }
                }
            }
            message = String.format("--->组织机构【%1$s】不存在分片定义且表不需要分片", organizationCode);
            logger.info(message);
        } else {
            message = String.format("--->组织机构【%1$s】不存在分片定义", organizationCode);
            logger.info(message);
        }
        return false;
    }

    /**
     * 返回存在的分片字段信息
     *
     * @param collectionName   集合名称
     * @param collectionAlias  集合别名
     * @param organizationCode 组织机构代码
     *
     * @return 分片字段的信息
     */
    protected String getPartionWhere(String collectionName, String collectionAlias, String organizationCode) {
        // An empty string means no condition: either the table is not partitioned or the
        // organization is unknown.
        String response = "";
        //分片标记
        String tableName = collectionName.toLowerCase();
        //表集合
        if (COLLECTION_MAP.keySet().contains(tableName)) {
            //分片字段
            String fieldName = COLLECTION_MAP.get(tableName);
            //判断是否存在分片信息
            if (ORGANIZATION_MAP.containsKey(organizationCode)) {
                //门店所属分片信息
                String partionKey = ORGANIZATION_MAP.get(organizationCode);
                //断定sql中使用表别名
                if (!StringUtils.isEmpty(collectionAlias)) {
                    // Example: alias t, field shop_id and split code P1 give t.shop_id = 'P1';
                    // without an alias the result is shop_id = 'P1'.
                    response = String.format("%1$s.%2$s = '%3$s'", collectionAlias, fieldName, partionKey);
                } else {
                    response = String.format("%1$s = '%2$s'", fieldName, partionKey);
                }
            }
        }
        return response;
    }

}
