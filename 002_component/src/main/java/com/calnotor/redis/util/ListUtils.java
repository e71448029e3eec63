package com.calnotor.redis.util;

import java.util.List;

public class ListUtils {

    /**
     * checkIsEmpty 列表中是否包含null或空字符串
     *
     * @param list 字段列表
     * <p>
     * return 包含null或空字符串时返回true
     */
    public static boolean checkIsEmpty(List<String> list) {
        // A null list throws; an empty list gives false. Blank strings do not count as empty.
        for (String value : list) {
            if (value == null || "".equals(value)) {
                return true;
            }
        }
        return false;
    }
}
