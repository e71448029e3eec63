/*
 * Rewrites a parsed INSERT so that rows of a partitioned table carry the caller organization's
 * split code, then swaps the rewritten SQL into the MyBatis invocation. The partition column comes
 * from COLLECTION_MAP and the code comes from ORGANIZATION_MAP. If the column is already listed,
 * its values are overwritten; otherwise the column is appended to the column list, to each VALUES
 * row and to a single select. The statement is re-rendered and installed even when no rewrite
 * applied.
 */
package com.product.storage.slice.filter;

import com.alibaba.druid.sql.ast.SQLExpr;
import com.alibaba.druid.sql.ast.SQLStatement;
import com.alibaba.druid.sql.ast.expr.SQLIdentifierExpr;
import com.alibaba.druid.sql.ast.expr.SQLVariantRefExpr;
import com.alibaba.druid.sql.ast.statement.SQLInsertStatement;
import com.alibaba.druid.sql.dialect.mysql.visitor.MySqlOutputVisitor;
import com.alibaba.druid.sql.dialect.oracle.visitor.OracleOutputVisitor;
import com.alibaba.druid.sql.visitor.SQLASTOutputVisitor;
import com.alibaba.fastjson.JSONObject;
import com.product.storage.filter.FtSqlSource;

import java.util.ArrayList;
import java.util.List;

import org.apache.ibatis.mapping.BoundSql;
import org.apache.ibatis.mapping.MappedStatement;
import org.apache.ibatis.mapping.ParameterMapping;
import org.apache.ibatis.mapping.SqlSource;
import org.apache.ibatis.plugin.Invocation;
import org.slf4j.Logger;

public class CollectionInsertWrapper extends CollectionUpdateWrapper {

    @Override
    protected void onInsertStatement(Logger logger, JSONObject logJson, final Invocation invocation, final MappedStatement mappedStatement, BoundSql boundSql, SQLStatement stmt, String organizationCode) throws Throwable {
        SQLInsertStatement insertStmt = (SQLInsertStatement)stmt;
        //获取表名
        String collectionName = insertStmt.getTableName().getSimpleName();
        if (COLLECTION_MAP.containsKey(collectionName.toLowerCase())) {
            String fieldName = COLLECTION_MAP.get(collectionName.toLowerCase());
            if (ORGANIZATION_MAP.containsKey(organizationCode)) {
                // The code is wrapped in single quotes and placed as an identifier, so it prints
                // verbatim as a literal: split code P1 becomes 'P1'.
                String partionCode = String.format("'%1$s'", ORGANIZATION_MAP.get(organizationCode));
                List<SQLExpr> fields = insertStmt.getColumns();
                List<SQLInsertStatement.ValuesClause> valueList = insertStmt.getValuesList();
                boolean found = false;
                int fndIndex = 0;
                // Column names are compared ignoring case, and if the column appears twice the
                // last position wins.
                for (int i = 0; i < fields.size(); i++) {
                    SQLExpr field = fields.get(i);
                    if (fieldName.equalsIgnoreCase(field.toString())) {
                        found = true;
                        fndIndex = i;
                    }
                }
                if (found) {
                    List<Integer> droppedIndexes = new ArrayList<Integer>();
                    //更新指定位置
                    for (int i = 0; i < valueList.size(); i++) {
                        SQLInsertStatement.ValuesClause dataRow = valueList.get(i);
                        // set returns the value it replaced, so a replaced ? placeholder can be
                        // detected.
                        SQLExpr oldValue = dataRow.getValues().set(fndIndex, new SQLIdentifierExpr(partionCode));
                        //被替换的?不再绑定参数
                        if (oldValue instanceof SQLVariantRefExpr) {
                            // The placeholder's index is used as its position in the parameter
                            // mappings. Example: columns (id, shop_id, name), values (?, ?, ?),
                            // shop_id partitioned: the second ? becomes 'P1', index 1 is dropped,
                            // and mappings 0 and 2 remain.
                            droppedIndexes.add(((SQLVariantRefExpr) oldValue).getIndex());
                        }
                    }
                    if (!droppedIndexes.isEmpty()) {
                        //去掉被替换位置的参数映射,其余参数顺序不变
                        List<ParameterMapping> mappings = new ArrayList<ParameterMapping>();
                        for (int i = 0; i < boundSql.getParameterMappings().size(); i++) {
                            if (!droppedIndexes.contains(i)) {
                                mappings.add(boundSql.getParameterMappings().get(i));
                            }
                        }
                        // A new BoundSql is built from the kept mappings, and the result of
                        // copyAdditionalParameters replaces boundSql for the rest of the method.
                        boundSql = FtSqlSource.copyAdditionalParameters(boundSql,
                                new BoundSql(mappedStatement.getConfiguration(), boundSql.getSql(), mappings, boundSql.getParameterObject()));
                    }
                } else if (!fields.isEmpty() && (insertStmt.getQuery() == null || insertStmt.getQuery().getQueryBlock() != null)) {
                    //记录新增字段(未列出字段或由联合查询赋值时无处补值,不改写)
                    fields.add(new SQLIdentifierExpr(fieldName));
                    //新增字段赋值
                    for (int i = 0; i < valueList.size(); i++) {
                        // Each row gets the literal as its last value, matching the column just
                        // added at the end of the list.
                        SQLInsertStatement.ValuesClause dataRow = valueList.get(i);
                        dataRow.getValues().add(new SQLIdentifierExpr(partionCode));
                    }
                    //由查询赋值时在查询列中补上
                    if (insertStmt.getQuery() != null) {
                        // For INSERT ... SELECT the select list gains the literal as its last
                        // item, so the column count still matches.
                        insertStmt.getQuery().getQueryBlock().addSelectItem(new SQLIdentifierExpr(partionCode));
                    }
                }
            }
        }

        //重新赋值sql信息
        StringBuffer newSql = new StringBuffer();
        SQLASTOutputVisitor visitor = null;
        // Only mysql and oracle are handled; any other dbType throws before the invocation is
        // changed.
        if (getDbType().equals("mysql")) {
            visitor = new MySqlOutputVisitor(newSql);
        } else if (getDbType().equals("oracle")) {
            visitor = new OracleOutputVisitor(newSql);
        } else {
            throw new Exception("未识别的dbType");
        }
        visitor.visit(insertStmt);
        visitor.println();
        visitor.endVisit(insertStmt);
        //重新设置新的sql
        SqlSource sqlSource = new FtSqlSource(mappedStatement.getConfiguration(), newSql.toString(), boundSql);
        MappedStatement newMs = copyFromMappedStatement(mappedStatement, sqlSource);
        invocation.getArgs()[0] = newMs;
        //写入日志信息
        logJson.put("newSql", newSql.toString());
        //打印新的sql语句
        logger.debug(String.format("newSQL --->%1$s", newSql.toString().replaceAll("[\\n]", "")));
    }
}
