/*
 * Each getConnection asks the context holder for the current thread's code and uses the pool
 * registered under it.
 */
package app.mysql.explain.config;

import org.springframework.jdbc.datasource.lookup.AbstractRoutingDataSource;

/**
 * 按当前线程的数据源编码路由到目标数据源
 */
public class DynamicRoutingDataSource extends AbstractRoutingDataSource {

    @Override
    protected Object determineCurrentLookupKey() {
        return DynamicDataSourceContextHolder.getDataSourceKey();
    }
}
