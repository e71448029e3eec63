/*
 * Rewrites a MySQL statement so that each table it reads carries extra row-scope conditions. Druid
 * parses the SQL, and an anonymous `MySqlOutputVisitor` prints the tree back into a buffer. While
 * visiting each table source, the visitor looks up a field-to-values map for that table and passes
 * it to the inherited `onQueryBlockPolicy` or `onMySQLJoinTablePolicy`. Those methods add the
 * conditions to the enclosing `WHERE` or join `ON` clause before that part is printed. One
 * overload builds the map per table from Redis and the current `ServiceSession`; the other takes a
 * precomputed map keyed by table name.
 */
package com.product.storage.filter.component;

import com.alibaba.druid.sql.ast.SQLObject;
import com.alibaba.druid.sql.ast.SQLStatement;
import com.alibaba.druid.sql.ast.statement.SQLExprTableSource;
import com.alibaba.druid.sql.ast.statement.SQLJoinTableSource;
import com.alibaba.druid.sql.dialect.mysql.ast.statement.MySqlSelectQueryBlock;
import com.alibaba.druid.sql.dialect.mysql.parser.MySqlStatementParser;
import com.alibaba.druid.sql.dialect.mysql.visitor.MySqlOutputVisitor;
import com.alibaba.druid.sql.parser.SQLStatementParser;
import com.calnotor.redis.BaseJedisConnectionFactory;
import com.product.component.AuthorityBaseServiceImpl;
import com.product.model.ServiceSession;
import com.product.storage.filter.service.AnalyzeRequestHandler;
import com.product.util.SpringBeanFactory;
import com.product.util.SpringContext;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.StringUtils;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.Pipeline;
import redis.clients.jedis.Response;

/**
 * 默认解析器 SQL注入解析处理查询
 */
public class DefaultAnalyzeRequestHandler extends MySQLAnalyzeHandler implements AnalyzeRequestHandler {
	//SLF4J输出LOG
	private static final Logger log = LoggerFactory.getLogger(DefaultAnalyzeRequestHandler.class);
	
	/**
	 * 根据表名获取数据范围字段及可以的取值列表
	 * @param tableName 表名
	 * @return tableColumn Map
	 * */
	private Map<String,List<String>> getDataRangeTable(ServiceSession serviceSession,String tableName){
		// Builds the column-to-allowed-values map for one table. Each entry in the
		// `datarangetableref` sorted set names a hash holding a table name, a range type and a
		// column name.
		log.info("datarange start ==>" + System.currentTimeMillis());
		Map<String,List<String>> tableColumn = new HashMap<String,List<String>>();

		// The bean is looked up on each call, and the connection taken here is always returned in
		// the `finally` block.
		BaseJedisConnectionFactory connectionFactory = SpringContext.getBean("jedisConnectionFactory", BaseJedisConnectionFactory.class);
		Jedis jedis = connectionFactory.getJedis();
		try {
		    // A range of 0 to -1 returns every member of the sorted set, in score order.
		    Set<String> tidSets = jedis.zrange("datarangetableref", 0, -1);
		    if(tidSets!=null && tidSets.size()>0){
		    	// Pipelining sends all `hmget` calls in one round trip; no `Response` may be read
		    	// until `sync()` below has run.
		    	Pipeline pipeline = jedis.pipelined();
		    	List<Response<List<String>>> list = new ArrayList<Response<List<String>>>();
		    	for(String rid : tidSets){
		    		list.add(pipeline.hmget("datarangetableref:"+rid, "tableName","type","columnName"));
		    	}
		    	pipeline.sync();
		    	
		    	for(Response<List<String>> resp : list){
		    		// Each list holds the three requested fields in order: index 0 is the table
		    		// name, index 1 the type, index 2 the column name.
		    		List<String> tableList = resp.get();
		    		// Matching ignores case and strips backticks from the SQL name. For example,
		    		// `` `T_Shop` `` in the query matches a stored `t_shop`.
		    		if(tableList.get(0).toLowerCase().equals(tableName.toLowerCase().replaceAll("`",""))){
		    			List<String> valList = new ArrayList<String>();
		    			String type = tableList.get(1);
		    			// Types 1 to 5 each select one scope source; any other type leaves
		    			// `valList` empty, so that entry adds nothing.
		    			if(type.equals("1")){//门店
		    				valList = getDataRangeShop(serviceSession);
		    			}else if (type.equals("2")) {//机构
							valList = getDataRangeOrg(serviceSession);
						}else if (type.equals("3")) {//类别
							valList = getDataRangeCategory(serviceSession);
						}else if (type.equals("4")) {//联营单位
							valList = getDataRangeBusiCompany(serviceSession);
						}else if (type.equals("5")) {//shopcode
							valList = getDataRangeShopcode(serviceSession);
						}
		    			// Only non-empty value lists are stored. If two entries map to the same
		    			// column, the later one replaces the earlier.
		    			if(valList.size()>0)
		    				tableColumn.put(tableList.get(2), valList);
		    		}
		    	}
		    }
		} catch (Exception e) {
			log.error(e.getMessage(),e);
			// The exception is logged here and then passed on, so the caller still sees the
			// failure.
			throw e;
		}finally{
			jedis.close();
		}
		log.info("datarange end ==>" + System.currentTimeMillis());
		return tableColumn;	
	}
	
	
	
	/**
	 * Each scope helper fetches the `authorityBaseServiceImpl` bean by name on every call and
	 * returns its list for the session.
	 */
	private List<String> getDataRangeCategory(ServiceSession serviceSession){	
        AuthorityBaseServiceImpl authorityBaseServiceImpl = (AuthorityBaseServiceImpl)SpringBeanFactory.getBean("authorityBaseServiceImpl");
		return authorityBaseServiceImpl.getDataRangeCategory(serviceSession);
	}
	 /**
	 * 获取门店范围
	 * @return List
	 */
	private List<String> getDataRangeShop(ServiceSession serviceSession){
        AuthorityBaseServiceImpl authorityBaseServiceImpl = (AuthorityBaseServiceImpl)SpringBeanFactory.getBean("authorityBaseServiceImpl");
		return authorityBaseServiceImpl.getDataRangeShop(serviceSession);
	
	}
	
	/**
	 * 获取shopcode范围
	 * @return List
	 */
	private List<String> getDataRangeShopcode(ServiceSession serviceSession){
        AuthorityBaseServiceImpl authorityBaseServiceImpl = (AuthorityBaseServiceImpl)SpringBeanFactory.getBean("authorityBaseServiceImpl");
		return authorityBaseServiceImpl.getDataRangeShopCode(serviceSession);
	
	}
	/**
	 * 获取机构范围
	 * @return List
	 */
	private List<String> getDataRangeOrg(ServiceSession serviceSession){		
		AuthorityBaseServiceImpl authorityBaseServiceImpl = (AuthorityBaseServiceImpl)SpringBeanFactory.getBean("authorityBaseServiceImpl");
		return authorityBaseServiceImpl.getDataRangeOrg(serviceSession);
	}
	
	/**
	 * 获取联营单位
	 * @return List
	 */
	private List<String> getDataRangeBusiCompany(ServiceSession serviceSession){		
		AuthorityBaseServiceImpl authorityBaseServiceImpl = (AuthorityBaseServiceImpl)SpringBeanFactory.getBean("authorityBaseServiceImpl");
		return authorityBaseServiceImpl.getDataRangeBusiCompany(serviceSession);
	}
	/**
	 * 运行时解析及注入的处理
	 * @param statementSQL Statement之后的SQL
	 * @return String
	 * */
	@Override
	public String onAnalyzeRequest(String statementSQL,ServiceSession serviceSession) {
		log.info("解析开始:sql="+statementSQL);
		try{
			SQLStatementParser parser = new MySqlStatementParser(statementSQL);
			SQLStatement statement = parser.parseStatement();
			
			//使用Visitor来访问和查看SQL语句
			StringBuffer buffer = new StringBuffer();
			// The printing visitor writes the statement into `buffer` as it walks the tree.
			// Because `WHERE` and `ON` are printed after the table sources, conditions added while
			// visiting a table still reach the output.
			MySqlOutputVisitor myVisitor = new MySqlOutputVisitor(buffer) {				
				@Override
				public boolean visit(SQLExprTableSource x) {
					String tableName = x.getTableName();
					log.info("解析出表:table="+tableName);
					if (!StringUtils.isEmpty(tableName)){
						//从缓存里面取数据范围
						Map<String, List<String>> rowPolicy = getDataRangeTable(serviceSession,tableName);
						
						SQLObject tableParent = x.getParent();
						// A table directly in a `FROM` clause gets its conditions on that query's
						// `WHERE`. A table inside a join goes to the join handler; other parents,
						// such as a subquery source, get no conditions.
						if(tableParent instanceof MySqlSelectQueryBlock){
							onQueryBlockPolicy((MySqlSelectQueryBlock)tableParent, tableName,  x.getAlias(), rowPolicy);
						}else if(tableParent instanceof SQLJoinTableSource){
							onMySQLJoinTablePolicy((SQLJoinTableSource)tableParent, tableName,  x.getAlias(), rowPolicy);
						}
					}
					// Calling `super.visit` prints the table itself and keeps the traversal going
					// into its children.
					return super.visit(x);
				}

				@Override
				public boolean visit(MySqlSelectQueryBlock x) {
					//把下层对象的parent设为当前对象(无FROM的查询没有表)
					if (x.getFrom() != null) x.getFrom().setParent(x);
					return super.visit(x);
				}

				// This override only logs; it does not delegate to the superclass.
				public void endVisit(MySqlSelectQueryBlock x) {
					log.info("===>解析完成");
				}				
			};			
			statement.accept(myVisitor);
			log.info("解析完成 newsql="+buffer);
			// The result is Druid's printed form of the tree, so spacing and case can differ from
			// the input even when no condition was added.
			return buffer.toString();
		}catch(Exception e){
			e.printStackTrace();
			log.error(String.format("解析异常:%1$s\r\n",e.getMessage()+""));
			throw e;
		}
	}
	
	
	
	/**
	 * @param statementSQL Statement之后的SQL
	 * @param dataPolicy 带有许可权限的Map(Table:{(Field,Value[])})<br>
	 * Table:小写的表名<br>
	 * Field:按Table映射的字段名<br>
	 * Value[]:字段的各种取值<br>
	 * @return 改变了实际的查询的SQL
	 * */
	@Override
	public String onAnalyzeRequest(String statementSQL, Map<String, Map<String, List<String>>> dataPolicy) {		
		// Log lines are collected in this buffer and printed once in the `finally` block, whether
		// parsing succeeds or fails.
		final StringBuffer buflogger = new StringBuffer();
		buflogger.append(String.format("解析SQL:%1$s\r\n", statementSQL));
		try {
			SQLStatementParser parser = new MySqlStatementParser(statementSQL);
			SQLStatement statement = parser.parseStatement();
			
			//使用Visitor来访问和查看SQL语句
			StringBuffer buffer = new StringBuffer();
			MySqlOutputVisitor myVisitor = new MySqlOutputVisitor(buffer) {
				
				@Override
				public boolean visit(SQLExprTableSource x) {
					String tableName = x.getTableName();
					buflogger.append(String.format("解析出表:%1$s\r\n",	tableName));

					// The lookup key is the table name in lower case with backticks removed, so
					// `dataPolicy` must be keyed that way. For example, `` `Orders` `` is looked
					// up as `orders`.
					if (!StringUtils.isEmpty(tableName) && dataPolicy.containsKey(tableName.toLowerCase().replaceAll("`",""))){
						Map<String, List<String>> rowPolicy = dataPolicy.get(tableName.toLowerCase().replaceAll("`",""));	
						SQLObject tableParent = x.getParent();
						if(tableParent instanceof MySqlSelectQueryBlock){
							onQueryBlockPolicy((MySqlSelectQueryBlock)tableParent, tableName,  x.getAlias(), rowPolicy);
						}else if(tableParent instanceof SQLJoinTableSource){
							onMySQLJoinTablePolicy((SQLJoinTableSource)tableParent, tableName,  x.getAlias(), rowPolicy);
						}
					}
					return super.visit(x);
				}

				@Override
				public boolean visit(MySqlSelectQueryBlock x) {
					//把下层对象的parent设为当前对象(无FROM的查询没有表)
					if (x.getFrom() != null) x.getFrom().setParent(x);
					return super.visit(x);
				}

				public void endVisit(MySqlSelectQueryBlock x) {
					log.info("===>解析完成");
				}	
			
			};			
			// Accepting the visitor both applies the conditions and prints the statement in one
			// pass.
			statement.accept(myVisitor);			
			return buffer.toString();
		} catch (Exception e) {
			buflogger.append(String.format("解析异常:%1$s\r\n", e.getMessage()+""));
			System.out.println(e.getCause()+"");
			e.printStackTrace();			
			throw e;
		}finally{
            System.out.println("执行解析:"+buflogger.toString());
        }
	}

	

}
