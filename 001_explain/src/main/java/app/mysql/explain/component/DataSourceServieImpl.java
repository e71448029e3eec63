/*
 * Manages stored database connection records and runs queries against the database a request
 * chooses. Each query method first puts a code into DynamicDataSourceContextHolder and then runs
 * its SQL on dynamicJdbcTemplate, so the key has to be set before the query to pick the target.
 * onNew and onSave call reloadDataSource, which builds a connection pool for each stored record,
 * installs them in dynamicDataSource and closes the pools it replaced. onTestCon opens its own
 * connection and does not change the routing state. generateMycatSchemal reads every stored
 * record, builds schema XML text from it and only logs that text.
 */
package app.mysql.explain.component;

import app.mysql.explain.config.DbToolConfig;
import app.mysql.explain.config.DynamicDataSourceContextHolder;
import app.mysql.explain.config.DynamicRoutingDataSource;
import app.mysql.explain.controller.SessionContext;
import app.mysql.explain.model.DataSourceModel;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.product.annotation.VerificationImpl;
import com.product.component.JDBCCompomentServiceImpl;
import com.product.model.ServiceResponse;
import com.product.model.ServiceSession;
import com.product.storage.template.FMybatisTemplate;
import com.product.util.DbConnection;
import com.product.util.ServiceComUtil;
import com.product.util.UniqueID;

import java.io.Closeable;
import java.io.IOException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import org.bson.Document;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.data.mongodb.core.query.Update;
import org.springframework.data.redis.connection.RedisConnectionFactory;
import org.springframework.jdbc.core.JdbcTemplate;

public class DataSourceServieImpl extends JDBCCompomentServiceImpl<DataSourceModel> {
  /**
   * log and logger use the same logger category; of the two, only logger is used in the methods
   * here.
   */
  private static final Logger log = LoggerFactory.getLogger(DataSourceServieImpl.class);
  protected final static Logger logger = LoggerFactory.getLogger(DataSourceServieImpl.class);

  @Autowired
  SessionContext sessionContext;

  @Autowired
  RedisConnectionFactory connectionFactory;

  @Autowired()
  @Qualifier("dynamicDataSource")
  private DynamicRoutingDataSource dynamicDataSource;

  /**
   * jdbcTemplate and jdbcTemplateMain inject the same qualified bean; onQueryDbMenu uses the first
   * and generateMycatSchemal the second, and both read the datasource table of the main database.
   */
  @Autowired()
  @Qualifier("jdbcMainTemplate")
  private JdbcTemplate jdbcTemplate;

  /**
   * Runs against whichever source matches the key last passed to
   * DynamicDataSourceContextHolder.setDataSourceKey.
   */
  @Autowired()
  @Qualifier("dynamicTemplate")
  private JdbcTemplate dynamicJdbcTemplate;

  @Autowired
  @Qualifier("jdbcMainTemplate")
  JdbcTemplate jdbcTemplateMain;

  public DataSourceServieImpl(FMybatisTemplate mybatisTemplate, String collectionName, String keyfieldName) {
    super(mybatisTemplate, collectionName, keyfieldName);
  }

  @Override
  public ServiceResponse onQuery(ServiceSession session, JSONObject paramsObject) {
    return super.onQuery(session, paramsObject);
  }

  /**
   * 查询数据库菜单
   *
   * @param session
   * @param paramsObject
   * @return
   */
  public ServiceResponse onQueryDbMenu(ServiceSession session, JSONObject paramsObject) {
    // Returns one map per stored record with only its code and name, for example {code=sales,
    // name=Sales DB}.
    String sql = "select code,name from datasource";
    List<Map<String, Object>> list = jdbcTemplate.queryForList(sql);
    return ServiceResponse.buildSuccess(list);
  }

  /**
   * 查询数据库所有表名
   *
   * @param session
   * @param paramsObject
   * @return
   */
  @SuppressWarnings("unchecked")
  public ServiceResponse onQueryTables(ServiceSession session, JSONObject paramsObject) {
    String code = paramsObject.getString("code");
    try {
      // 参数校验
      VerificationImpl.onExistValidator(paramsObject, "code:库名");
    } catch (Exception e) {
      return ServiceResponse.buildFailure(session, "50000", e.getMessage());
    }
    // The key is set before the lookup so that the query further down runs on the source
    // registered under this code.
    DynamicDataSourceContextHolder.setDataSourceKey(code);
    this.setUseEntID(false);
    // Loads the stored record for the request parameters; a null result means no record matched,
    // and the method returns failure 50005.
    DataSourceModel dataSourceModel = ServiceComUtil.getT(this, session, paramsObject);
    if (dataSourceModel != null) {
      String db = dataSourceModel.getDb();
      // toUpperCase applies only to the appended literal, giving " AND TABLE_TYPE='BASE TABLE'",
      // so views are left out, while the schema name stays a bound parameter taken from the
      // record's db field.
      String sql = "select table_name TABLE_NAME, table_comment COMMENTS from information_schema.tables where table_schema=?" + " and table_type='base table'".toUpperCase();
      // 使用动态数据源--调取获取数据
      List<Map<String, Object>> list = dynamicJdbcTemplate.queryForList(sql, db);
      return ServiceResponse.buildSuccess(list);
    } else {
      return ServiceResponse.buildFailure(session, "50005");
    }

  }

  /**
   * 查询表结构
   *
   * @param session
   * @param paramsObject
   * @return
   */
  public ServiceResponse onQueryTableInfo(ServiceSession session, JSONObject paramsObject) {
    String code = paramsObject.getString("code");
    String tableName = paramsObject.getString("tableName");
    try {
      // 参数校验
      VerificationImpl.onExistValidator(paramsObject, "code:库名;tableName:表名");
    } catch (Exception e) {
      return ServiceResponse.buildFailure(session, "50000", e.getMessage());
    }
    // Stores the code on the session context as well as on the routing holder, so both name the
    // database being inspected.
    sessionContext.setDatabaseCode(code);
    DynamicDataSourceContextHolder.setDataSourceKey(code);
    this.setUseEntID(false);
    // 表名作为带引号的标识符拼接
    String sql = "show create table `" + tableName.replace("`", "``") + "`";
    // 使用动态数据源--调取获取数据
    List<Map<String, Object>> list = dynamicJdbcTemplate.queryForList(sql);
    return ServiceResponse.buildSuccess(list);
  }


  /**
   * 新增数据源信息
   *
   * @param session
   * @param paramsObject
   * @return
   */
  public ServiceResponse onNew(ServiceSession session, JSONObject paramsObject) {
    try {
      // 参数校验
      VerificationImpl.onExistValidator(paramsObject, "ip:ip地址;port:端口;username:用户名;password:密码;db:库名;dbType:数据库类型");
    } catch (Exception e) {
      return ServiceResponse.buildFailure(session, "50000", e.getMessage());
    }
    // The duplicate check filters by code alone, so an existing record with code sales blocks a
    // new record with code sales even when its host and db differ.
    JSONObject jsonCode = new JSONObject();
    String code = paramsObject.getString("code");
    jsonCode.put("code", paramsObject.get("code"));
    this.setUseEntID(false);
    List<DataSourceModel> list = ServiceComUtil.listT(this, session, jsonCode);
    if (list.size() > 0) {
      return ServiceResponse.buildFailure(session, "50000", String.format("数据库编码[%s]已经存在，不允许重复", code));
    } else {
      // The generated unique id goes into the key field before the insert, and creator and
      // modifier get the same timestamp, formatted as yyyy-MM-dd HH:mm:ss on a 24-hour clock.
      long sid = UniqueID.getUniqueID();
      paramsObject.put(getKeyfieldName(), sid);
      String currentDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
      paramsObject.put("creator", session.getUser_name());
      paramsObject.put("createDate", currentDate);

      paramsObject.put("modifier", session.getUser_name());
      paramsObject.put("updateDate", currentDate);
      //重新加载数据源
      reloadDataSource(paramsObject);
      return onInsert(session, paramsObject);
    }

  }


  /**
   * 测试连接数据库
   *
   * @param session
   * @param paramsObject
   * @return
   */
  public ServiceResponse onTestCon(ServiceSession session, JSONObject paramsObject) throws Exception {
    Connection connection = null;
    Statement statement = null;
    ResultSet resultSet = null;
    try {
      // 参数校验
      VerificationImpl.onExistValidator(paramsObject, "code:数据库编号;ip:ip地址;port:端口;username:用户名;password:密码;db:库名;dbType:数据库类型");
    } catch (Exception e) {
      return ServiceResponse.buildFailure(session, "50000", e.getMessage());
    }

    try {
      DataSourceModel sourceModel = JSON.toJavaObject(paramsObject, DataSourceModel.class);
      String jdbcUrl="jdbc:mysql://" + sourceModel.getIp() + ":" + sourceModel.getPort() + "/" + sourceModel.getDb();
      connection = DbConnection.getConn(jdbcUrl,
          sourceModel.getUsername(), sourceModel.getPassword(),"com.mysql.jdbc.Driver");
      statement = connection.createStatement();
      resultSet = statement.executeQuery("select 1");
      // Success requires select 1 to return a row; any exception while connecting or querying is
      // logged, and the method then returns the 50005 failure below.
      if (resultSet.next()) {
        return ServiceResponse.buildSuccess("链接成功");
      }
    } catch (Exception e) {
      logger.error("发生错误 = {}", e);
    } finally {
      // Closes the result set, then the statement, then the connection, in reverse order of
      // opening, on both the success and the failure path.
      DbConnection.closeRs(resultSet);
      DbConnection.closeStat(statement);
      DbConnection.closeConn(connection);
    }
    return ServiceResponse.buildFailure(session, "50005", "数据库链接失败");
  }

  /**
   * 重新加载数据源
   *
   * @param paramsObject
   */
  public void reloadDataSource(JSONObject paramsObject) {
    // The model built from the parameters is added after every stored record, and the map is keyed
    // by code, so a parameter model whose code matches a stored one replaces that entry's pool
    // because it is put later.
    DataSourceModel sourceModel = JSON.toJavaObject(paramsObject, DataSourceModel.class);
    DbToolConfig toolConfig = new DbToolConfig();
    ServiceSession session = new ServiceSession();
    this.setUseEntID(false);
    List<DataSourceModel> list = ServiceComUtil.listT(this, session, new JSONObject());
    list.add(sourceModel);
    Map<Object, Object> dataSourceMap = new HashMap<>();

    for (DataSourceModel dataSourceModel : list) {
      // A record for which createDateSource returns null gets no entry in the routing map and no
      // entry in the key set.
      DataSource dataSource = toolConfig.createDateSource(dataSourceModel);
      if (dataSource != null) {
        dataSourceMap.put(dataSourceModel.getCode(), dataSource);
        logger.info("加载数据源[{}]", dataSourceModel.toString());
      }

    }
    // The key set is cleared and then refilled so that it holds exactly the codes that received a
    // pool.
    DynamicDataSourceContextHolder.dataSourceKeys.clear();
    DynamicDataSourceContextHolder.dataSourceKeys.addAll(dataSourceMap.keySet());
    // The pools resolved before this call are captured before the new targets are installed, so
    // the loop below can close them once afterPropertiesSet has rebuilt the routing from
    // dataSourceMap.
    Map<Object, DataSource> oldDataSources = dynamicDataSource.getResolvedDataSources();
    dynamicDataSource.setTargetDataSources(dataSourceMap);
    dynamicDataSource.afterPropertiesSet();
    //关闭被替换的连接池
    for (DataSource oldDataSource : oldDataSources.values()) {
      // Only pools that implement Closeable are closed; if closing one fails, the error is logged
      // and the loop goes on to the remaining pools.
      if (oldDataSource instanceof Closeable) {
        try {
          ((Closeable) oldDataSource).close();
        } catch (IOException e) {
          logger.error("关闭数据源错误:{}", e.getMessage(), e);
        }
      }
    }
  }

  /**
   * 删除数据源
   *
   * @param session
   * @param paramsObject
   * @return
   */
  @Override
  public ServiceResponse onDelete(ServiceSession session, JSONObject paramsObject) {
    return super.onDelete(session, paramsObject);
  }

  /**
   * 更新数据源
   *
   * @param session
   * @param paramsObject
   * @return
   */
  public ServiceResponse onSave(ServiceSession session, JSONObject paramsObject) {
    // Sets the modifier and update time before onUpdate, and rebuilds all pools from the stored
    // records only after the update, so changed connection details take effect.
    String currentDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    paramsObject.put("updateDate", currentDate);
    paramsObject.put("modifier", session.getUser_name());
    ServiceResponse response = onUpdate(session, paramsObject);
    //按保存后的数据重新加载数据源
    reloadDataSource(new JSONObject());
    return response;
  }

  /**
   * Returning null supplies no extra document to the insert hook.
   */
  protected Document onBeforeRowInsert(Query query, Update update) {
    return null;
  }

  /**
   * 生成mycat的schemal.xml
   *
   * @param session
   * @param paramsObject
   * @return
   */
  @SuppressWarnings("unchecked")
  public ServiceResponse generateMycatSchemal(ServiceSession session, JSONObject paramsObject) {
    List<Map<String, Object>> list = jdbcTemplateMain.queryForList("select * from datasource");
    StringBuffer headBuffer = new StringBuffer();
    StringBuffer bodyBuffer = new StringBuffer();
    StringBuffer dataNodeBuffer = new StringBuffer();
    headBuffer.append("<?xml version=\"1.0\"?>\r\n");
    headBuffer.append("<!DOCTYPE mycat:schema SYSTEM \"schema.dtd\">\r\n");
    headBuffer.append("<mycat:schema xmlns:mycat=\"http://io.mycat/\">\r\n");

    for (Map<String, Object> model : list) {
      // Each record's code becomes the routing key, so show tables runs against that record's own
      // database.
      String code = model.get("code").toString();
      DynamicDataSourceContextHolder.setDataSourceKey(code);
      String db = model.get("db").toString();
      String sql = "show tables";
      List<Map<String, Object>> tableList = dynamicJdbcTemplate.queryForList(sql);

      // Each record yields one schema element whose default data node name ends in 6y, while every
      // table in it points to the node ending in 5y; both nodes are emitted below for the same db.
      bodyBuffer.append("  <schema name=\"" + db + "\" checkSQLschema=\"true\" sqlMaxLimit=\"100000\" dataNode=\"" + db + "-10000000000006y\">");
      bodyBuffer.append("\r\n");
      for (Map<String, Object> map : tableList) {
        // show tables returns one column per row, so the value of the first entry in each row is
        // the table name.
        String tableName = (String) map.entrySet().iterator().next().getValue();
        bodyBuffer.append("    <table name=\"" + tableName + "\" dataNode=\"" + db + "-10000000000005y\" />");
        bodyBuffer.append("\r\n");
      }
      bodyBuffer.append("  </schema>");
      bodyBuffer.append("\r\n");
      dataNodeBuffer.append("  <dataNode name=\"" + db + "-10000000000005y\" dataHost=\"FP-10000000000005\" database=\"" + db + "\" />");
      dataNodeBuffer.append("\r\n");
      dataNodeBuffer.append("  <dataNode name=\"" + db + "-10000000000006y\" dataHost=\"FP-10000000000006\" database=\"" + db + "\" />");
      dataNodeBuffer.append("\r\n");
    }
    // The assembled XML is only written to the log; the response carries just OK.
    logger.info(headBuffer.toString() + "\r\n"
        + bodyBuffer.toString() + "\r\n"
        + dataNodeBuffer.toString() + "\r\n" + "</mycat:schema>");

    return ServiceResponse.buildSuccess("OK");
  }
}
