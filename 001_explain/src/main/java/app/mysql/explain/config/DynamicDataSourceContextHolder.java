/*
 * Per-thread routing key: calling setDataSourceKey before using the dynamic template picks that
 * code's pool. The value stays on the thread, reused pool threads included, until it is set again.
 */
package app.mysql.explain.config;

import java.util.ArrayList;
import java.util.List;

/**
 * 动态数据源路由键(数据源编码)的线程上下文
 */
public class DynamicDataSourceContextHolder {

    private static final ThreadLocal<String> contextHolder = new ThreadLocal<String>();

    /**
     * 已加载的数据源编码
     */
    public static final List<Object> dataSourceKeys = new ArrayList<Object>();

    public static void setDataSourceKey(String key) {
        contextHolder.set(key);
    }

    public static String getDataSourceKey() {
        return contextHolder.get();
    }
}
