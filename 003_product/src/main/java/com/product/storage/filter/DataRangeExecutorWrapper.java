/*
 * Rewrites each MyBatis query before it runs, so that it returns only the rows the current
 * session's data range allows. intercept takes the ServiceSession from the map parameter and calls
 * onMySQLAnalyzeRequest. That method parses the SQL with Druid's MySQL parser and reprints it
 * through an output visitor. For each table it meets, the visitor reads the table's rules via
 * getDataRangeTable, from Redis and the authority service, and onQueryBlockPolicy or
 * onMySQLJoinTablePolicy ANDs them into the WHERE or ON condition. The printed text goes into an
 * FtSqlSource inside a copied MappedStatement, which replaces the first invocation argument; if
 * the rewrite fails, the query is not run.
 */
package com.product.storage.filter;

import com.alibaba.druid.sql.ast.SQLExpr;
import com.alibaba.druid.sql.ast.SQLObject;
import com.alibaba.druid.sql.ast.SQLStatement;
import com.alibaba.druid.sql.ast.expr.SQLBinaryOpExpr;
import com.alibaba.druid.sql.ast.expr.SQLBinaryOperator;
import com.alibaba.druid.sql.ast.expr.SQLCharExpr;
import com.alibaba.druid.sql.ast.expr.SQLIdentifierExpr;
import com.alibaba.druid.sql.ast.expr.SQLInListExpr;
import com.alibaba.druid.sql.ast.expr.SQLNullExpr;
import com.alibaba.druid.sql.ast.expr.SQLValuableExpr;
import com.alibaba.druid.sql.ast.statement.SQLExprTableSource;
import com.alibaba.druid.sql.ast.statement.SQLJoinTableSource;
import com.alibaba.druid.sql.ast.statement.SQLSelectQueryBlock;
import com.alibaba.druid.sql.dialect.mysql.ast.statement.MySqlSelectQueryBlock;
import com.alibaba.druid.sql.dialect.mysql.parser.MySqlStatementParser;
import com.alibaba.druid.sql.dialect.mysql.visitor.MySqlOutputVisitor;
import com.alibaba.druid.sql.parser.SQLStatementParser;
import com.calnotor.redis.BaseJedisConnectionFactory;
import com.product.component.AuthorityBaseServiceImpl;
import com.product.model.ServiceSession;
import com.product.util.SpringBeanFactory;
import com.product.util.SpringContext;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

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
import org.apache.log4j.Logger;
import org.springframework.util.StringUtils;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.Pipeline;
import redis.clients.jedis.Response;

/**
 * Only the four-argument Executor.query (MappedStatement, parameter, RowBounds, ResultHandler) is
 * intercepted; Plugin.wrap routes every other executor method straight to the target.
 */
@Intercepts({ @Signature(type = Executor.class, method = "query", args = { MappedStatement.class, Object.class,
		RowBounds.class, ResultHandler.class }) })
public class DataRangeExecutorWrapper implements Interceptor {

	// One static logger is shared by the interceptor, the Redis lookup and both visitors.
	private static Logger sqlLog = Logger.getLogger(DataRangeExecutorWrapper.class);

	// Filled by setProperties from the plugin's configured properties.
	private String dbType;

	// The local and test profiles skip the rewrite entirely and run the statement as written.
	public Object intercept(Invocation invocation) throws Throwable {

		// 测试环境下不屏蔽信息
		if (SpringContext.getActiveProfile().equals("local")
				|| SpringContext.getActiveProfile().equals("test")) return invocation
				.proceed();

		// 获取原始的ms
		MappedStatement mappedStatement = (MappedStatement) invocation.getArgs()[0];
		// 获取参数
		Map parameter = null;

		// Only a Map parameter can carry the session, so any other parameter type is logged and
		// runs without a data range.
		if (invocation.getArgs()[1] instanceof java.util.Map) {
			parameter = (Map) invocation.getArgs()[1];
		} else {
			sqlLog.error("not standard sql" + mappedStatement.getBoundSql(invocation.getArgs()[1]));
			return invocation.proceed();
		}

		// A map that lacks a non-null servicesession entry is handled the same way: logged and
		// executed unfiltered.
		if (!parameter.containsKey("servicesession") || parameter.get("servicesession") == null) {
			sqlLog.error("not standard sql" + mappedStatement.getBoundSql(invocation.getArgs()[1]));
			return invocation.proceed();
		}

		ServiceSession serviceSession = (ServiceSession) parameter.get("servicesession");

		// 获取到当前的Sql语句
		BoundSql boundSql = mappedStatement.getBoundSql(parameter);
		String sql = boundSql.getSql();

		try {

			sqlLog.info("parse start ==>" + System.currentTimeMillis());

			// The rewrite adds only literal values and never new ? placeholders, so newSql keeps
			// the placeholders, in order, of the BoundSql passed next to it.
			String newSql = onMySQLAnalyzeRequest(sql, serviceSession);

			sqlLog.info("parse end ==>" + System.currentTimeMillis());

			// The new SqlSource receives both the rewritten text and the original BoundSql.
			SqlSource sqlSource = new FtSqlSource(mappedStatement.getConfiguration(), newSql.toString(), boundSql);

			// 创建新的ms
			MappedStatement newMs = copyFromMappedStatement(mappedStatement, sqlSource);
			// 替换掉原来的ms
			invocation.getArgs()[0] = newMs;

		} catch (Exception e) {

			// 恢复原sql
			invocation.getArgs()[0] = mappedStatement;

			// The original statement goes back into the arguments, but the exception is rethrown,
			// so proceed is never reached and the query does not run without its data range.
			sqlLog.error("unresovled sql:" + sql);
			sqlLog.error(e.getMessage(), e.getCause());
			// 无法加上数据范围时不执行查询
			throw e;
		}

		// At this point args[0] is the copied statement that holds the rewritten SQL.
		return invocation.proceed();
	}

	public Object plugin(Object target) {

		// Plugin.wrap returns a proxy only when the target implements an interface named in
		// @Intercepts; any other target comes back unchanged.
		return Plugin.wrap(target, this);
	}

	public void setProperties(Properties properties) {

		// A missing or empty dbType property falls back to mysql.
		dbType = properties.getProperty("dbType");

		if (dbType == null || dbType.equals("")) {
			dbType = "mysql";
		}
	}

	/**
	 * 获取到数据权限关联表
	 * 
	 * @param serviceSession
	 * @param tableName
	 * @return
	 */
	private Map<String, List<String>> getDataRangeTable(ServiceSession serviceSession, String tableName) {

		sqlLog.info("datarange start ==>" + System.currentTimeMillis());

		// Maps a column name to its allowed values for the one table; an empty map leaves that
		// table's SQL unchanged.
		Map<String, List<String>> columnMap = new HashMap<String, List<String>>();

		// A connection is taken from the Spring-managed factory on each call and closed in the
		// finally block, including when an exception is rethrown.
		BaseJedisConnectionFactory connectionFactory = SpringContext.getBean("jedisConnectionFactory",
				BaseJedisConnectionFactory.class);

		Jedis jedis = connectionFactory.getJedis();

		try {

			// The range 0 to -1 returns every member of the sorted set, and each member is a rule
			// id whose hash lives under datarangetableref:<id>.
			Set<String> tidSets = jedis.zrange("datarangetableref", 0, -1);

			if (tidSets != null && tidSets.size() > 0) {

				// All hmget calls go out in one pipelined round trip; no Response can be read
				// until sync has run.
				Pipeline pipeline = jedis.pipelined();

				List<Response<List<String>>> list = new ArrayList<Response<List<String>>>();
				for (String rid : tidSets) {
					// Each reply lists the fields in the requested order: index 0 is tableName, 1
					// is type, 2 is columnName.
					list.add(pipeline.hmget("datarangetableref:" + rid, "tableName", "type", "columnName"));
				}

				pipeline.sync();

				for (Response<List<String>> resp : list) {

					List<String> tableList = resp.get();

					// The match ignores case and strips backticks from the parsed name; for
					// example, a parsed `T_Order` matches a rule whose tableName is t_order.
					if (tableList.get(0).toLowerCase().equals(tableName.toLowerCase().replaceAll("`", ""))) {

						// 可能同一个表会有多条记录
						List<String> valList = new ArrayList<String>();

						// The type code chooses the value source: 1 shop, 2 org, 3 category, 4
						// business company, 5 shop code; any other code leaves the list empty.
						String type = tableList.get(1);

						if (type.equals("1")) {

							valList = getDataRangeShop(serviceSession);

						} else if (type.equals("2")) {

							valList = getDataRangeOrg(serviceSession);

						} else if (type.equals("3")) {

							valList = getDataRangeCategory(serviceSession);

						} else if (type.equals("4")) {

							valList = getDataRangeBusiCompany(serviceSession);

						} else if (type.equals("5")) {

							valList = getDataRangeShopcode(serviceSession);

						}

						// A rule with no values adds nothing. When two matching rules share a
						// columnName, the later reply overwrites the earlier entry.
						if (valList.size() > 0) {

							columnMap.put(tableList.get(2), valList);
						}

					}
				}
			}

		} catch (Exception e) {
			sqlLog.error(e.getMessage(), e);
			throw e;
		} finally {

			jedis.close();
		}

		sqlLog.info("datarange end ==>" + System.currentTimeMillis());

		return columnMap;
	}

	/**
	 * 通过类目
	 * 
	 * @param serviceSession
	 * @return
	 */
	private List<String> getDataRangeCategory(ServiceSession serviceSession) {

		// Each of these helpers looks up the authorityBaseServiceImpl bean by name on every call
		// and returns that service's list for the session; this one serves rule type 3.
		AuthorityBaseServiceImpl authorityBaseServiceImpl = (AuthorityBaseServiceImpl) SpringBeanFactory
				.getBean("authorityBaseServiceImpl");

		return authorityBaseServiceImpl.getDataRangeCategory(serviceSession);
	}

	/**
	 * 通过店铺
	 * 
	 * @param serviceSession
	 * @return
	 */
	private List<String> getDataRangeShop(ServiceSession serviceSession) {

		AuthorityBaseServiceImpl authorityBaseServiceImpl = (AuthorityBaseServiceImpl) SpringBeanFactory
				.getBean("authorityBaseServiceImpl");

		// Serves rule type 1.
		return authorityBaseServiceImpl.getDataRangeShop(serviceSession);
	}

	/**
	 * 通过店铺code
	 * 
	 * @param serviceSession
	 * @return
	 */
	private List<String> getDataRangeShopcode(ServiceSession serviceSession) {

		AuthorityBaseServiceImpl authorityBaseServiceImpl = (AuthorityBaseServiceImpl) SpringBeanFactory
				.getBean("authorityBaseServiceImpl");

		// Serves rule type 5.
		return authorityBaseServiceImpl.getDataRangeShopCode(serviceSession);
	}

	/**
	 * 通过机构获取权限信息
	 * 
	 * @param serviceSession
	 * @return
	 */
	private List<String> getDataRangeOrg(ServiceSession serviceSession) {

		AuthorityBaseServiceImpl authorityBaseServiceImpl = (AuthorityBaseServiceImpl) SpringBeanFactory
				.getBean("authorityBaseServiceImpl");

		// Serves rule type 2.
		return authorityBaseServiceImpl.getDataRangeOrg(serviceSession);
	}

	/**
	 * 通过业务公司获取权限信息
	 * 
	 * @param serviceSession
	 * @return
	 */
	private List<String> getDataRangeBusiCompany(ServiceSession serviceSession) {

		AuthorityBaseServiceImpl authorityBaseServiceImpl = (AuthorityBaseServiceImpl) SpringBeanFactory
				.getBean("authorityBaseServiceImpl");

		// Serves rule type 4.
		return authorityBaseServiceImpl.getDataRangeBusiCompany(serviceSession);
	}

	/**
	 * 解析SQL MySQL Parser
	 * 
	 * @param statementSQL
	 * @param serviceSession
	 * @return
	 */
	public String onMySQLAnalyzeRequest(String statementSQL, final ServiceSession serviceSession) {

		sqlLog.info("解析开始:sql=" + statementSQL);

		try {
			SQLStatementParser parser = new MySqlStatementParser(statementSQL);
			// parseStatement reads a single statement, and the rewritten output is built from that
			// one statement alone.
			SQLStatement statement = parser.parseStatement();

			StringBuffer buffer = new StringBuffer();

			// The visitor prints SQL into buffer while it walks the tree. Rules are added when a
			// table source is visited, and the block's WHERE and a join's ON are printed after the
			// FROM sources, so the added conditions appear in the output.
			MySqlOutputVisitor myVisitor = new MySqlOutputVisitor(buffer) {

				/**
				 * 通过之前的SQLExprTableSource进行的治理
				 */
				@Override
				public boolean visit(SQLExprTableSource x) {
					String tableName = x.getTableName();
					sqlLog.info("解析出表:table=" + tableName);

					if (!StringUtils.isEmpty(tableName)) {

						// 单一表的授权策略数据(表授权)
						Map<String, List<String>> rowPolicy = getDataRangeTable(serviceSession, tableName);

						SQLObject tableParent = x.getParent();

						// 单表查询处理
						if (tableParent instanceof MySqlSelectQueryBlock) {

							// A table directly under a select block gets its rules in that block's
							// WHERE. A table inside a join goes through the join handler. A table
							// source with any other parent is printed unchanged.
							onQueryBlockPolicy((MySqlSelectQueryBlock) tableParent, tableName, x.getAlias(),
									rowPolicy);

							// 多表查询处理
						} else if (tableParent instanceof SQLJoinTableSource) {

							onMySQLJoinTablePolicy((SQLJoinTableSource) tableParent, tableName, x.getAlias(),
									rowPolicy);
						}
					}

					// super.visit prints the table name and alias as usual after the condition
					// tree has been changed.
					return super.visit(x);
				}

				/**
				 * 考虑一下对原SQL进行自定义改造的情况
				 */
				@Override
				public boolean visit(MySqlSelectQueryBlock x) {

					// 先分离子Table，再分离WHERE条件(无FROM的查询没有表)
					if (x.getFrom() != null) x.getFrom().setParent(x);

					// The FROM source's parent is reset to this block before printing, because the
					// table hook decides single-table versus join by looking at that parent.
					return super.visit(x);
				}

				@Override
				public void endVisit(MySqlSelectQueryBlock x) {
					sqlLog.info("===>解析完成");
				}
			};

			// 通过访问者模式进行反向访问
			statement.accept(myVisitor);

			sqlLog.info("解析完成 newsql=" + buffer);

			// The buffer holds the whole statement as reprinted, with the added conditions, and it
			// becomes the SQL that is executed.
			return buffer.toString();
		} catch (Exception e) {
			e.printStackTrace();
			sqlLog.error(String.format("解析异常:%1$s\r\n", e.getMessage() + ""));
			throw e;
		}
	}

	/**
	 * 解析SQL MySQL Parser
	 * 
	 * @param statementSQL
	 * @param dataPolicy
	 * @return
	 */
	public String onMySQLAnalyzeRequest(String statementSQL, final Map<String, Map<String, List<String>>> dataPolicy) {
		// Log lines are gathered here and written to standard output once in the finally block,
		// whether parsing succeeds or throws.
		StringBuffer buflogger = new StringBuffer();
		buflogger.append(String.format("解析SQL:%1$s\r\n", statementSQL));
		try {
			SQLStatementParser parser = new MySqlStatementParser(statementSQL);
			SQLStatement statement = parser.parseStatement();

			StringBuffer buffer = new StringBuffer();

			MySqlOutputVisitor myVisitor = new MySqlOutputVisitor(buffer) {

				/**
				 * 通过之前的SQLExprTableSource进行的治理
				 */
				@Override
				public boolean visit(SQLExprTableSource x) {
					String table = x.getTableName();
					buflogger.append(String.format("解析出表:%1$s\r\n", table));

					if (!StringUtils.isEmpty(table)) {
						// The policy map is keyed by lower-case table names without backticks; for
						// example, `Orders` looks up orders. Tables with no entry are printed
						// unchanged.
						if (dataPolicy.containsKey(table.toLowerCase().replaceAll("`", ""))) {

							// 单一表的授权策略数据(表授权)
							Map<String, List<String>> rowPolicy = dataPolicy.get(table
									.toLowerCase().replaceAll("`", ""));

							SQLObject tableParent = x.getParent();

							// 单表查询处理
							if (tableParent instanceof MySqlSelectQueryBlock) {

								onQueryBlockPolicy((MySqlSelectQueryBlock) tableParent, table, x.getAlias(), rowPolicy);

								// 多表查询处理
							} else if (tableParent instanceof SQLJoinTableSource) {

								onMySQLJoinTablePolicy((SQLJoinTableSource) tableParent, table, x.getAlias(), rowPolicy);
							}
						}
					}

					return super.visit(x);
				}

				/**
				 * 考虑一下对原SQL进行自定义改造的情况
				 */
				@Override
				public boolean visit(MySqlSelectQueryBlock x) {

					// 先分离子Table，再分离WHERE条件(无FROM的查询没有表)
					if (x.getFrom() != null) x.getFrom().setParent(x);

					return super.visit(x);
				}

				@Override
				public void endVisit(MySqlSelectQueryBlock x) {
					sqlLog.info("===>解析完成");
				}
			};

			// 通过访问者模式进行反向访问
			statement.accept(myVisitor);

			// Same result as the session variant, but the rules come from the caller's map instead
			// of Redis.
			return buffer.toString();
		} catch (Exception e) {
			buflogger.append(String.format("解析异常:%1$s\r\n", e.getMessage() + ""));

			System.out.println(e.getCause() + "");
			e.printStackTrace();
			throw e;
		} finally {
			System.out.println("执行解析:" + buflogger.toString());
		}
	}

	/**
	 * 单表数据权限控制
	 * 
	 * @param queryBlock
	 * @param table
	 * @param alias
	 * @param rowPolicy
	 */
	protected void onQueryBlockPolicy(SQLSelectQueryBlock queryBlock, String table,
			String alias, Map<String, List<String>> rowPolicy) {

		// whereExpr holds the condition built so far, so each later field is ANDed onto the result
		// of the one before it; map iteration order decides the nesting.
		SQLExpr whereExpr = queryBlock.getWhere();

		Set<String> fieldSet = rowPolicy.keySet();

		for (String fieldName : fieldSet) {

			List<String> values = rowPolicy.get(fieldName);
			// A field whose value list is null adds no condition.
			if (values == null) continue;

			if (whereExpr == null) {

				// The key @ carries a raw condition in its first value. Each "@." in it is
				// replaced with the alias or table, so "@.status = 1" with alias o becomes
				// "o.status = 1", and it is printed verbatim as an identifier.
				if ("@".equals(fieldName)) {

					if (values.size() > 0) {

						String condtext = values.get(0).toString();
						condtext = condtext.replaceAll("@\\.", StringUtils.isEmpty(alias) ? table + "." : alias + ".");

						SQLExpr keyValue = new SQLIdentifierExpr(condtext);
						queryBlock.setWhere(keyValue);
						whereExpr = keyValue;
					}
				} else {
					// The column is qualified by the alias when there is one and by the table name
					// otherwise, e.g. t_shop.shop_id.
					SQLExpr keyName = new SQLIdentifierExpr(StringUtils.isEmpty(alias) ? table + "." + fieldName : alias
							+ "." + fieldName);
					// The false flag makes this IN rather than NOT IN.
					SQLInListExpr keyValue = new SQLInListExpr(keyName, false);

					for (Object value : values) {

						SQLValuableExpr expr = null;
						Object o;

						// A null value becomes NULL. Every other value is printed as a quoted
						// string, so [1001, 1002] on alias o gives o.shop_id IN ('1001', '1002').
						if (value == null) o = new SQLNullExpr();
						else if ((value instanceof String)) o = new SQLCharExpr((String) value);
						else {
							o = new SQLCharExpr(value.toString());
						}
						keyValue.getTargetList().add((SQLExpr) o);
					}

					queryBlock.setWhere(keyValue);
					whereExpr = keyValue;

				}

			} else {

				if ("@".equals(fieldName)) {

					if (values.size() > 0) {

						String condtext = values.get(0).toString();
						condtext = condtext.replaceAll("@\\.", StringUtils.isEmpty(alias) ? table + "." : alias + ".");

						SQLExpr keyValue = new SQLIdentifierExpr(condtext);
						SQLBinaryOpExpr opCond = new SQLBinaryOpExpr();

						// The existing WHERE is kept on the left, so WHERE a = 1 becomes WHERE a =
						// 1 AND o.shop_id IN (...).
						opCond.setLeft(whereExpr);
						opCond.setOperator(SQLBinaryOperator.BooleanAnd);
						opCond.setRight(keyValue);

						queryBlock.setWhere(opCond);
						whereExpr = opCond;
					}
				} else {

					// 相对于TABLE，表别名才是唯一合法的ID值...
					SQLExpr keyName = new SQLIdentifierExpr(StringUtils.isEmpty(alias) ? table + "." + fieldName : alias
							+ "." + fieldName);
					SQLInListExpr keyValue = new SQLInListExpr(keyName, false);

					for (Object value : values) {

						SQLValuableExpr expr = null;
						Object o;

						if (value == null) o = new SQLNullExpr();
						else if ((value instanceof String)) o = new SQLCharExpr((String) value);
						else {
							// 数值也当作字符串处理
							o = new SQLCharExpr(value.toString());
						}
						keyValue.getTargetList().add((SQLExpr) o);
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
	 * 多表（JOIN）数据权限控制
	 * 
	 * @param joinTableSource
	 * @param table
	 * @param alias
	 * @param rowPolicy
	 */
	protected void onMySQLJoinTablePolicy(SQLJoinTableSource joinTableSource, String table, String alias,
			Map<String, List<String>> rowPolicy) {

		// Where the condition goes depends on the join's own parent. A join that is the block's
		// FROM gets its rules in the block's WHERE. A join nested inside another join gets them in
		// its own ON.
		SQLExpr whereExpr = null;
		SQLObject sqlObject = joinTableSource.getParent();

		if ((sqlObject instanceof MySqlSelectQueryBlock)) {

			MySqlSelectQueryBlock queryBlock = (MySqlSelectQueryBlock) joinTableSource.getParent();
			whereExpr = queryBlock.getWhere();

		} else if ((sqlObject instanceof SQLJoinTableSource)) {

			// In a JOIN b JOIN c, the inner join (a JOIN b) sits inside the outer one, so rules
			// for a and b are added to that inner ON, while rules for c go to the WHERE.
			whereExpr = joinTableSource.getCondition();
		}
		Set<String> fieldSet = rowPolicy.keySet();

		for (String fieldName : fieldSet) {

			List<String> values = rowPolicy.get(fieldName);
			if (values == null) continue;

			if (whereExpr == null) {

				if ("@".equals(fieldName)) {

					// As in the single-table case, the first value of @ is used as raw condition
					// text, with "@." made into alias or table.
					String condtext = values.get(0).toString();
					condtext = condtext.replaceAll("@\\.", StringUtils.isEmpty(alias) ? table + "." : alias + '.');

					SQLExpr rowCond = new SQLIdentifierExpr(condtext);
					whereExpr = rowCond;
				} else {

					SQLExpr keyName = new SQLIdentifierExpr(StringUtils.isEmpty(alias) ? table + "." + fieldName : alias
							+ "." + fieldName);
					SQLInListExpr inCond = new SQLInListExpr(keyName, false);

					for (Object value : values) {

						SQLValuableExpr expr = null;
						Object o;

						if (value == null) o = new SQLNullExpr();
						else if (value instanceof String) o = new SQLCharExpr((String) value);
						else {
							o = new SQLCharExpr(value.toString());
						}
						inCond.getTargetList().add((SQLExpr) o);
					}

					whereExpr = inCond;

				}

			} else if ("@".equals(fieldName)) {

				String condtext = values.get(0).toString();
				condtext = condtext.replaceAll("@\\.", StringUtils.isEmpty(alias) ? table + "." : alias + ".");

				SQLExpr keyValue = new SQLIdentifierExpr(condtext);
				SQLBinaryOpExpr opCond = new SQLBinaryOpExpr();

				opCond.setLeft(whereExpr);
				opCond.setOperator(SQLBinaryOperator.BooleanAnd);
				opCond.setRight(keyValue);

				whereExpr = opCond;

			} else {

				SQLExpr keyName = new SQLIdentifierExpr(StringUtils.isEmpty(alias) ? table + "." + fieldName : alias
						+ "." + fieldName);
				SQLInListExpr inCond = new SQLInListExpr(keyName, false);

				for (Object value : values) {

					SQLValuableExpr expr = null;
					Object o;

					if (value == null) o = new SQLNullExpr();
					else if (value instanceof String) o = new SQLCharExpr((String) value);
					else {
						o = new SQLCharExpr(value.toString());
					}
					inCond.getTargetList().add((SQLExpr) o);
				}

				SQLBinaryOpExpr opCond = new SQLBinaryOpExpr();

				opCond.setLeft(whereExpr);
				opCond.setOperator(SQLBinaryOperator.BooleanAnd);
				opCond.setRight(inCond);

				whereExpr = opCond;
			}
		}

		// The combined condition is written back once, after every field has been added. A join
		// with any other parent leaves the tree unchanged.
		if ((sqlObject instanceof MySqlSelectQueryBlock)) {

			MySqlSelectQueryBlock queryBlock = (MySqlSelectQueryBlock) joinTableSource.getParent();
			queryBlock.setWhere(whereExpr);

		} else if ((sqlObject instanceof SQLJoinTableSource)) {

			joinTableSource.setCondition(whereExpr);
		}
	}

	private MappedStatement copyFromMappedStatement(MappedStatement ms, SqlSource newSqlSource) {

		// The copy keeps the original id and command type, so MyBatis still sees the same
		// statement, now backed by the rewritten source.
		MappedStatement.Builder builder = new MappedStatement.Builder(ms.getConfiguration(), ms.getId(), newSqlSource,
				ms.getSqlCommandType());

		builder.resource(ms.getResource());
		builder.fetchSize(ms.getFetchSize());
		builder.statementType(ms.getStatementType());
		builder.keyGenerator(ms.getKeyGenerator());
		// Only the first key property name is carried over, and only when any are set.
		builder.keyProperty(ms.getKeyProperties() == null ? null : ms.getKeyProperties()[0]);
		builder.timeout(ms.getTimeout());
		builder.parameterMap(ms.getParameterMap());
		builder.resultMaps(ms.getResultMaps());
		builder.resultSetType(ms.getResultSetType());
		builder.cache(ms.getCache());
		builder.flushCacheRequired(ms.isFlushCacheRequired());
		builder.useCache(ms.isUseCache());

		// Each intercepted call builds a fresh MappedStatement; the configuration's registered
		// statement is never replaced.
		return builder.build();
	}

}
