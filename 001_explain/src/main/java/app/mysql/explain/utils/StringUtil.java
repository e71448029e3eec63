/*
 * Holds status constants, a helper that matches rule values against SQL text, and a non-empty
 * check.
 */
package app.mysql.explain.utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class StringUtil {
    public static String SUCESS = "SUCCESS";


    public static String DDL_KEY = "001";
    public static String FAIL = "FAIL";


    /**
     * 判断sql中是否包含各规则值（忽略大小写），返回命中规则的描述
     */
    public static List<String> ruleKeyValue(String sql, List<Map<String, Object>> typeList) {
        List<String> relist = new ArrayList<>();
        for (Map<String, Object> map : typeList) {
            String value = (String) map.get("ruleValue");
            // Both sides are upper-cased, so a ruleValue of select matches SELECT * FROM t; a
            // missing ruleValue throws.
            boolean status = sql.toUpperCase().contains(value.toUpperCase());
            if (status == true) {
                // Every matching rule adds its own message, so one sql can produce several
                // entries.
                relist.add("包含" + map.get("typeName") + "【" + value + "】");
            }
        }
        return relist;
    }

    public static boolean isNotNull(String str) {
        return StringUtils.isNotEmpty(str);
    }


}
