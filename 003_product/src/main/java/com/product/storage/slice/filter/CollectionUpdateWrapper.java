package com.product.storage.slice.filter;

import com.alibaba.druid.sql.ast.SQLStatement;
import com.alibaba.druid.sql.ast.statement.SQLDeleteStatement;
import com.alibaba.druid.sql.ast.statement.SQLExprTableSource;
import com.alibaba.druid.sql.ast.statement.SQLTableSource;
import com.alibaba.druid.sql.ast.statement.SQLUpdateStatement;
import com.alibaba.fastjson.JSONObject;

import org.apache.ibatis.mapping.BoundSql;
import org.apache.ibatis.mapping.MappedStatement;
import org.apache.ibatis.plugin.Invocation;
import org.slf4j.Logger;

/**
 * 更新、删除语句追加分片字段条件
 */
public class CollectionUpdateWrapper extends CollectionSliceWrapper {

    @Override
    protected void onUpdateStatement(Logger logger, JSONObject logJson, final Invocation invocation, final MappedStatement mappedStatement, BoundSql boundSql, SQLStatement stmt, String organizationCode) throws Throwable {
        SQLTableSource tableSource = stmt instanceof SQLUpdateStatement ? ((SQLUpdateStatement) stmt).getTableSource()
                : ((SQLDeleteStatement) stmt).getTableSource();
        if (!(tableSource instanceof SQLExprTableSource)) {
            return;
        }
        SQLExprTableSource table = (SQLExprTableSource) tableSource;
        String where = getPartionWhere(table.getTableName(), table.getAlias(), organizationCode);
        if (where.isEmpty()) {
            return;
        }
        if (stmt instanceof SQLUpdateStatement) {
            ((SQLUpdateStatement) stmt).addCondition(where);
        } else {
            ((SQLDeleteStatement) stmt).addCondition(where);
        }
        onReplaceSql(logger, logJson, invocation, mappedStatement, boundSql, stmt);
    }
}
