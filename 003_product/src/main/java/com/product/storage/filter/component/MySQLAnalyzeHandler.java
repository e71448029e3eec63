/*
 * Builds row-scope conditions from a field-to-values map and adds them, joined with `AND`, to a
 * parsed Druid statement. `onQueryBlockPolicy` appends them to a query block's `WHERE`.
 * `onMySQLJoinTablePolicy` appends them to the enclosing query's `WHERE` or, for a nested join, to
 * that join's `ON` condition. A field named `@` carries a raw condition whose `@.` prefix is
 * replaced by the table alias, or by the table name when there is no alias. Every other field
 * becomes `alias.field IN ('v1', ...)`.
 */
package com.product.storage.filter.component;

import com.alibaba.druid.sql.ast.SQLExpr;
import com.alibaba.druid.sql.ast.SQLObject;
import com.alibaba.druid.sql.ast.expr.SQLBinaryOpExpr;
import com.alibaba.druid.sql.ast.expr.SQLBinaryOperator;
import com.alibaba.druid.sql.ast.expr.SQLCharExpr;
import com.alibaba.druid.sql.ast.expr.SQLIdentifierExpr;
import com.alibaba.druid.sql.ast.expr.SQLInListExpr;
import com.alibaba.druid.sql.ast.expr.SQLNullExpr;
import com.alibaba.druid.sql.ast.expr.SQLValuableExpr;
import com.alibaba.druid.sql.ast.statement.SQLJoinTableSource;
import com.alibaba.druid.sql.ast.statement.SQLSelectQueryBlock;
import com.alibaba.druid.sql.dialect.mysql.ast.statement.MySqlSelectQueryBlock;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.util.StringUtils;

/**
 * MySQL的重写语句处理
 */
public class MySQLAnalyzeHandler {
	
	/**
	 * 重写Statement对象中的查询解析对象的SQL语句加入Where表达式
	 * @param queryBlock SQL查询结构的对象
	 * @param tabname 查询表名
	 * @param tabAlias 查询表的别名
	 * @param rowPolicy 查询表的Where对象
	 * */
	protected void onQueryBlockPolicy(SQLSelectQueryBlock queryBlock,String tabname,
			String tabAlias,Map<String, List<String>> rowPolicy){
		
		// `whereExpr` always holds the current root, so each new condition is `AND`ed onto
		// everything added before it.
		SQLExpr whereExpr = queryBlock.getWhere();
		Set<String> fieldSet = rowPolicy.keySet();
		// The map's iteration order decides the nesting order of the `AND`ed conditions.
		for (String fieldName : fieldSet) {
			List<String> values = rowPolicy.get(fieldName);
			// A null value list skips that field entirely.
			if (values == null)
				continue;
			
			if (whereExpr == null) {
				// `@` marks a raw condition: only the first value is used, and an empty list adds
				// nothing.
				if (("@").equals(fieldName)){
					if (values.size() > 0){
						String condtext = values.get(0).toString();	
						// Example: `@.org_code like '01%'` with alias `o` becomes `o.org_code like
						// '01%'`; with no alias, the table name is used instead.
						condtext = condtext.replaceAll("@\\.", StringUtils.isEmpty(tabAlias) ?
								(tabname + ".") : (tabAlias+"."));
						// Wrapping the text as an identifier makes Druid print it verbatim, so the
						// condition is not parsed or escaped.
						SQLExpr keyValue = new SQLIdentifierExpr(condtext);
						queryBlock.setWhere(keyValue);
						whereExpr = keyValue;
					}
				}else{
					SQLExpr keyName = new SQLIdentifierExpr(StringUtils.isEmpty(tabAlias) ?
							(tabname + "." + fieldName) : (tabAlias+"."+fieldName));
					// The `false` argument builds `IN` rather than `NOT IN`.
					SQLInListExpr keyValue = new SQLInListExpr(keyName,false);	        
		            for (Object value : values) {
		            	SQLValuableExpr expr = null;
		                // Null values become `NULL` literals, and all others become quoted string
		                // literals.
		                if (value == null)
		                	expr = new SQLNullExpr();
		                else if (value instanceof String)
		                	expr = new SQLCharExpr((String) value);
		                else
		                	expr = new SQLCharExpr(value.toString());
		                keyValue.getTargetList().add(expr);
		            }
		            
		            queryBlock.setWhere(keyValue);
					whereExpr = keyValue;
				}
			} else {
				
				if (("@").equals(fieldName)){
					if (values.size() > 0){
						String condtext = values.get(0).toString();
						condtext = condtext.replaceAll("@\\.", StringUtils.isEmpty(tabAlias) ?
								(tabname + ".") : (tabAlias+"."));
						SQLExpr keyValue = new SQLIdentifierExpr(condtext);
						
						// Conditions are nested to the left. Example: a `WHERE` of `a=1` plus
						// `{shop_id:[S1,S2]}` with alias `t` gives `a=1 AND t.shop_id IN ('S1',
						// 'S2')`.
						SQLBinaryOpExpr opCond = new SQLBinaryOpExpr();
						opCond.setLeft(whereExpr);
						opCond.setOperator(SQLBinaryOperator.BooleanAnd);
						opCond.setRight(keyValue);
						queryBlock.setWhere(opCond);
						whereExpr = opCond;
					}
				}else{
					SQLExpr keyName = new SQLIdentifierExpr(StringUtils.isEmpty(tabAlias) ?
							(tabname + "." + fieldName) : (tabAlias+"."+fieldName));
					SQLInListExpr keyValue = new SQLInListExpr(keyName,false);	        
		            for (Object value : values) {
		            	SQLValuableExpr expr = null;
		                if (value == null)
		                	expr = new SQLNullExpr();
		                else if (value instanceof String)
		                	expr = new SQLCharExpr((String) value);
		                else
		                	expr = new SQLCharExpr(value.toString());
		                keyValue.getTargetList().add(expr);
		            }
		            
					SQLBinaryOpExpr opCond = new SQLBinaryOpExpr();
					opCond.setLeft(whereExpr);
					opCond.setOperator(SQLBinaryOperator.BooleanAnd);
					opCond.setRight(keyValue);
					queryBlock.setWhere(opCond);
					whereExpr = opCond;
				}
			}
		}
	}
	
	/**
	 * 重写Statement对象中的查询解析对象的SQL语句加入Where表达式<br>
	 * <i>Join查询中条件加在外层查询的Where上，嵌套Join时加在Join的Condition上</i><br>
	 * @param joinTableSource Join表结构的对象
	 * @param tabname 查询表名
	 * @param tabAlias 查询表的别名
	 * @param rowPolicy 查询表的Where对象
	 * */
	protected void onMySQLJoinTablePolicy(SQLJoinTableSource joinTableSource,String tabname,
			String tabAlias,Map<String, List<String>> rowPolicy){
		
		// The target expression depends on where the join sits. Under a query block it is that
		// query's `WHERE`; under another join it is this join's own `ON` condition.
		SQLExpr whereExpr = null;
		SQLObject sqlObject = joinTableSource.getParent();
		if(sqlObject instanceof MySqlSelectQueryBlock){//主查询WHERE条件
			MySqlSelectQueryBlock queryBlock = (MySqlSelectQueryBlock)joinTableSource.getParent();
			whereExpr = queryBlock.getWhere();
		}else if(sqlObject instanceof SQLJoinTableSource){//嵌套Join的条件即Condition
			// This reads the current join's condition, not the parent join's.
			whereExpr = joinTableSource.getCondition();
		}
			
		Set<String> fieldSet = rowPolicy.keySet();
		for (String fieldName : fieldSet) {
			List<String> values = rowPolicy.get(fieldName);
			if (values == null)
				continue;
			
			if (whereExpr == null) {
				
				if (("@").equals(fieldName)){	
					String condtext = values.get(0).toString();	
					condtext = condtext.replaceAll("@\\.", StringUtils.isEmpty(tabAlias) ?
							(tabname + ".") : (tabAlias+"."));
					SQLExpr keyValue = new SQLIdentifierExpr(condtext);
					
					// The conditions are built up locally and written back only once, after the
					// loop.
					whereExpr = keyValue;
				}else{
					SQLExpr keyName = new SQLIdentifierExpr(StringUtils.isEmpty(tabAlias) ?
							(tabname + "." + fieldName) : (tabAlias+"."+fieldName));
					SQLInListExpr keyValue = new SQLInListExpr(keyName,false);	        
		            for (Object value : values) {
		            	SQLValuableExpr expr = null;
		                if (value == null)
		                	expr = new SQLNullExpr();
		                else if (value instanceof String)
		                	expr = new SQLCharExpr((String) value);
		                else
		                	expr = new SQLCharExpr(value.toString());
		                keyValue.getTargetList().add(expr);
		            }
					whereExpr = keyValue;	
				}			
			} else{
				
				if (("@").equals(fieldName)){
					String condtext = values.get(0).toString();
					condtext = condtext.replaceAll("@\\.", StringUtils.isEmpty(tabAlias) ?
							(tabname + ".") : (tabAlias+"."));
					SQLExpr keyValue = new SQLIdentifierExpr(condtext);
					
					// As in the query-block case, the existing expression becomes the left side
					// and the new condition the right side of the `AND`.
					SQLBinaryOpExpr opCond = new SQLBinaryOpExpr();
					opCond.setLeft(whereExpr);
					opCond.setOperator(SQLBinaryOperator.BooleanAnd);
					opCond.setRight(keyValue);
					whereExpr = opCond;
				}else{
					SQLExpr keyName = new SQLIdentifierExpr(StringUtils.isEmpty(tabAlias) ?
							(tabname + "." + fieldName) : (tabAlias+"."+fieldName));
					SQLInListExpr keyValue = new SQLInListExpr(keyName,false);	        
		            for (Object value : values) {
		            	SQLValuableExpr expr = null;
		                if (value == null)
		                	expr = new SQLNullExpr();
		                else if (value instanceof String)
		                	expr = new SQLCharExpr((String) value);
		                else
		                	expr = new SQLCharExpr(value.toString());
		                keyValue.getTargetList().add(expr);
		            }
		            
					SQLBinaryOpExpr opCond = new SQLBinaryOpExpr();
					opCond.setLeft(whereExpr);
					opCond.setOperator(SQLBinaryOperator.BooleanAnd);
					opCond.setRight(keyValue);
					whereExpr = opCond;
				}
			}
		}
		
		// The write-back uses the same parent test as the start. If the parent is neither a query
		// block nor a join, the built expression is not stored anywhere.
		if(sqlObject instanceof MySqlSelectQueryBlock){//主查询WHERE条件
			MySqlSelectQueryBlock queryBlock = (MySqlSelectQueryBlock)joinTableSource.getParent();
			queryBlock.setWhere(whereExpr);
		}else if(sqlObject instanceof SQLJoinTableSource){//嵌套Join的条件即Condition
			joinTableSource.setCondition(whereExpr);
		}
	}
		
}
