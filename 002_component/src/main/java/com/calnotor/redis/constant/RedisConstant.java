package com.calnotor.redis.constant;

public class RedisConstant {

    /**
     * 排序方式: asc 正序, desc 倒序, nosort 不排序
     */
    public enum Sort {
        /**
         * Used by getSortQuery: nosort skips ordering, desc orders descending.
         */
        asc, desc, nosort
    }
}
