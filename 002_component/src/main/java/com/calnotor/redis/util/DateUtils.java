/*
 * Static access to the current epoch time in milliseconds.
 */
package com.calnotor.redis.util;

public class DateUtils {

    /**
     * getCurrentTimeStamps 当前时间戳(毫秒)
     */
    public static long getCurrentTimeStamps() {
        return System.currentTimeMillis();
    }
}
