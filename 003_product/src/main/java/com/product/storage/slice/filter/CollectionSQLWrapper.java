package com.product.storage.slice.filter;

import com.alibaba.druid.sql.SQLUtils;
import com.alibaba.druid.sql.ast.SQLStatement;
import com.alibaba.druid.sql.ast.statement.SQLDeleteStatement;
import com.alibaba.druid.sql.ast.statement.SQLExprTableSource;
import com.alibaba.druid.sql.ast.statement.SQLInsertStatement;
import com.alibaba.druid.sql.ast.statement.SQLSelectQueryBlock;
import com.alibaba.druid.sql.ast.statement.SQLSelectStatement;
import com.alibaba.druid.sql.ast.statement.SQLUpdateStatement;
import com.alibaba.fastjson.JSONObject;
import com.product.storage.filter.FtSqlSource;
import com.product.util.StaticVariable;

import java.util.Properties;

import org.apache.ibatis.executor.Executor;
import org.apache.ibatis.mapping.BoundSql;
import org.apache.ibatis.mapping.MappedStatement;
import org.apache.ibatis.mapping.SqlSource;
import org.apache.ibatis.plugin.Interceptor;
import org.apache.ibatis.plugin.Intercepts;
import org.apache.ibatis.plugin.Invocation;
import org.apache.ibatis.plugin.Plugin;
import org.apache.ibatis.plugin.Signature;
import org.apache.ibatis.session.ResultHandler;
import org.apache.ibatis.session.RowBounds;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 分片 SQL 改写拦截器基类：按当前门店(组织机构)的分片定义改写语句。
 * 子类可不带 @Intercepts，拦截签名由内部委托类声明。
 */
public abstract class CollectionSQLWrapper extends SliceBase implements Interceptor {

    private static final Logger sqlLogger = LoggerFactory.getLogger(CollectionSQLWrapper.class);

    private String dbType = "mysql";

    protected String getDbType() {
        return dbType;
    }

    /**
     * 判断是否属于集合表
     */
    protected abstract boolean isWrapper(String sql, String organizationCode);

    /**
     * 分片字段条件
     */
    protected abstract String getPartionWhere(String collectionName, String collectionAlias, String organizationCode);

    @Override
    public Object intercept(Invocation invocation) throws Throwable {
        MappedStatement mappedStatement = (MappedStatement) invocation.getArgs()[0];
        BoundSql boundSql = mappedStatement.getBoundSql(invocation.getArgs()[1]);
        String sql = boundSql.getSql();
        Object organizationCode = StaticVariable.get("MySqlSessionTemplate.onSetContext.shopCode");
        if (organizationCode == null || !isWrapper(sql, organizationCode.toString())) {
            return invocation.proceed();
        }
        JSONObject logJson = new JSONObject();
        logJson.put("sql", sql);
        logJson.put("organizationCode", organizationCode);
        SQLStatement stmt = SQLUtils.parseStatements(sql, getDbType()).get(0);
        if (stmt instanceof SQLInsertStatement) {
            onInsertStatement(sqlLogger, logJson, invocation, mappedStatement, boundSql, stmt, organizationCode.toString());
        } else if (stmt instanceof SQLSelectStatement) {
            onSelectStatement(sqlLogger, logJson, invocation, mappedStatement, boundSql, stmt, organizationCode.toString());
        } else if (stmt instanceof SQLUpdateStatement || stmt instanceof SQLDeleteStatement) {
            onUpdateStatement(sqlLogger, logJson, invocation, mappedStatement, boundSql, stmt, organizationCode.toString());
        }
        sqlLogger.info(logJson.toJSONString());
        return invocation.proceed();
    }

    protected void onInsertStatement(Logger logger, JSONObject logJson, final Invocation invocation, final MappedStatement mappedStatement, BoundSql boundSql, SQLStatement stmt, String organizationCode) throws Throwable {
    }

    protected void onUpdateStatement(Logger logger, JSONObject logJson, final Invocation invocation, final MappedStatement mappedStatement, BoundSql boundSql, SQLStatement stmt, String organizationCode) throws Throwable {
    }

    /**
     * 单表查询追加分片字段条件
     */
    protected void onSelectStatement(Logger logger, JSONObject logJson, final Invocation invocation, final MappedStatement mappedStatement, BoundSql boundSql, SQLStatement stmt, String organizationCode) throws Throwable {
        SQLSelectQueryBlock queryBlock = ((SQLSelectStatement) stmt).getSelect().getQueryBlock();
        if (queryBlock == null || !(queryBlock.getFrom() instanceof SQLExprTableSource)) {
            return;
        }
        SQLExprTableSource from = (SQLExprTableSource) queryBlock.getFrom();
        String where = getPartionWhere(from.getTableName(), from.getAlias(), organizationCode);
        if (!where.isEmpty()) {
            queryBlock.addCondition(where);
            onReplaceSql(logger, logJson, invocation, mappedStatement, boundSql, stmt);
        }
    }

    /**
     * 以改写后的语句替换原 MappedStatement(参数映射不变)
     */
    protected void onReplaceSql(Logger logger, JSONObject logJson, Invocation invocation, MappedStatement mappedStatement, BoundSql boundSql, SQLStatement stmt) {
        String newSql = SQLUtils.toSQLString(stmt, getDbType());
        SqlSource sqlSource = new FtSqlSource(mappedStatement.getConfiguration(), newSql, boundSql);
        invocation.getArgs()[0] = copyFromMappedStatement(mappedStatement, sqlSource);
        logJson.put("newSql", newSql);
        logger.debug(String.format("newSQL --->%1$s", newSql.replaceAll("[\\n]", " ")));
    }

    protected MappedStatement copyFromMappedStatement(MappedStatement ms, SqlSource newSqlSource) {
        MappedStatement.Builder builder = new MappedStatement.Builder(ms.getConfiguration(), ms.getId(), newSqlSource,
                ms.getSqlCommandType());
        builder.resource(ms.getResource());
        builder.fetchSize(ms.getFetchSize());
        builder.statementType(ms.getStatementType());
        builder.keyGenerator(ms.getKeyGenerator());
        builder.keyProperty(ms.getKeyProperties() == null ? null : ms.getKeyProperties()[0]);
        builder.timeout(ms.getTimeout());
        builder.parameterMap(ms.getParameterMap());
        builder.resultMaps(ms.getResultMaps());
        builder.resultSetType(ms.getResultSetType());
        builder.cache(ms.getCache());
        builder.flushCacheRequired(ms.isFlushCacheRequired());
        builder.useCache(ms.isUseCache());
        return builder.build();
    }

    /**
     * 子类不必声明 @Intercepts：以带签名的委托类包装
     */
    @Override
    public Object plugin(Object target) {
        return Plugin.wrap(target, new Signatures(this));
    }

    @Override
    public void setProperties(Properties properties) {
        String value = properties.getProperty("dbType");
        dbType = (value == null || value.isEmpty()) ? "mysql" : value;
    }

    @Intercepts({
            @Signature(type = Executor.class, method = "update", args = { MappedStatement.class, Object.class }),
            @Signature(type = Executor.class, method = "query", args = { MappedStatement.class, Object.class,
                    RowBounds.class, ResultHandler.class }) })
    private static class Signatures implements Interceptor {
        private final Interceptor target;

        Signatures(Interceptor target) {
            this.target = target;
        }

        @Override
        public Object intercept(Invocation invocation) throws Throwable {
            return target.intercept(invocation);
        }
    }
}
