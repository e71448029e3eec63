/*
 * Redis key prefixes and String.format patterns for purchase-ask cache keys; interface fields are
 * implicitly public static final.
 */
package com.product.service;

public interface RedisConstantCode {

    String SESSION        = "session:";
    String EXPIRED        = "expired:";
    String PASSKEY        = "passkey:";
    String PARTNER        = "partner:";
    String WARNKEY        = "warnkey:";
    String REGSKEY        = "regskey:";
    String REGWARN        = "regwarn:";
    
    /**
     * 缓存采购询价的条目清单：key[purchaseask:${1}:${2}];
     * ${1}:队列复制标识，同一标识为同一队列
     * ${2}:询价编号（廊道编号+询价日期+询价批次号）
     */
    String PURCHASEASK_DATA_FORMAT  = "purchaseask:%1$s:%2$s";
    /**
     * 缓存采购询价冗余标识：key[purchaseask:${1}]
     * ${1}:队列复制标识
     */
    String PURCHASEASK_STAMP_FORMAT = "purchaseask:%1$s";
    /**
     * 缓存采购询价的临时数据：key[purchaseask:${1}:${2}:${3}];
     * ${1}:队列复制标识
     * ${2}:询价编号（廊道编号+询价日期+询价批次号）
     * ${3}:用户ID
     */
    String PURCHASEASK_TEMP_FORMAT = "purchaseask:%1$s:%2$s:%3$d";
}
