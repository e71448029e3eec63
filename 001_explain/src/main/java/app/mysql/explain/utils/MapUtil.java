/*
 * A null map throws NullPointerException; non-string values come back through toString, e.g. 3
 * gives "3".
 */
package app.mysql.explain.utils;

import java.util.Map;

public class MapUtil {

    /**
     * 取字符串值, 不存在或为null时返回""
     */
    public static String getString(Map<String, Object> map, String key) {
        Object value = map.get(key);
        return value == null ? "" : value.toString();
    }
}
