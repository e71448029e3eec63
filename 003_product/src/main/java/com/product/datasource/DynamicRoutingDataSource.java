/*
 * Routes each connection request to one of several target data sources, picking the target by the
 * key that DynamicDataSourceContextHolder holds when the request is made.
 * AbstractRoutingDataSource calls determineCurrentLookupKey to resolve that key to a target, and
 * both getConnection overloads log the key and target URL before delegating to it.
 */
package com.product.datasource;

import com.product.storage.mybatis.ReflectUtil;

import java.sql.Connection;
import java.sql.SQLException;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jdbc.datasource.lookup.AbstractRoutingDataSource;

/**
 * 获取当前数据源
 * 数据源路由，动态数据源实现以此类为基础
 */
public class DynamicRoutingDataSource extends AbstractRoutingDataSource {
    private final static Logger log = LoggerFactory.getLogger(DynamicRoutingDataSource.class);

    public String getJdbcUrl() {
        DataSource ds = this.determineTargetDataSource();
        // Reads the private jdbcUrl field reflectively from whichever target the current key
        // selects, then lowercases it for logging.
        return ((String) ReflectUtil.getFieldValue(ds, "jdbcUrl")).toLowerCase();
    }

    @Override
    protected Object determineCurrentLookupKey() {
        String dataSourceName = DynamicDataSourceContextHolder.getRouterKey();
        log.info("当前数据源是：{}", dataSourceName);
        return DynamicDataSourceContextHolder.getRouterKey();
    }

    @Override
    public Connection getConnection() throws SQLException {
        String dataSourceName = DynamicDataSourceContextHolder.getRouterKey();
        log.info("当前数据源是：{} getConnection() jdbcURL:{}", dataSourceName, getJdbcUrl());
        return super.getConnection();
    }

    @Override
    public Connection getConnection(String username, String password) throws SQLException {
        String dataSourceName = DynamicDataSourceContextHolder.getRouterKey();
        // 密码不写入日志
        log.info("当前数据源是：{} getConnection({},{})  jdbcURL:{}", dataSourceName, username, "******", getJdbcUrl());
        return super.getConnection(username, password);
    }
}
