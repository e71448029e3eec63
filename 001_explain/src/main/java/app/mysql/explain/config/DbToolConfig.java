/*
 * Spring configuration that wires the tool's own database and one pooled connection per registered
 * target database. At startup the main JdbcTemplate reads every row of the datasource table. Each
 * usable row becomes a Hikari pool, keyed by its code, inside a routing data source, and a second
 * JdbcTemplate runs on top of that router. The four table services share one MyBatis template
 * built from the main session factory, each bound to its table with id as key column.
 */
package app.mysql.explain.config;

import app.mysql.explain.component.DataSourceServieImpl;
import app.mysql.explain.component.RuleServiceImpl;
import app.mysql.explain.component.RuleTypeServiceImpl;
import app.mysql.explain.component.SlowLogServiceImpl;
import app.mysql.explain.model.DataSourceModel;

import com.alibaba.fastjson.JSONObject;
import com.calnotor.redis.BaseJedisConnectionFactory;
import com.product.storage.template.FMybatisTemplate;
import com.zaxxer.hikari.HikariDataSource;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import org.apache.commons.lang3.StringUtils;
import org.apache.ibatis.session.ExecutorType;
import org.apache.ibatis.session.SqlSessionFactory;
import org.mybatis.generator.config.JDBCConnectionConfiguration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.web.client.RestTemplate;

/**
 * 数据库工具配置: 主库模板、动态数据源、服务组件; 也可直接 new 使用其数据源方法
 */
@Configuration
public class DbToolConfig {
    private static final Logger logger = LoggerFactory.getLogger(DbToolConfig.class);

    private static final String KEY_FIELD = "id";

    @Bean("jdbcMainTemplate")
    public JdbcTemplate jdbcMainTemplate(@Qualifier("datasource") DataSource dataSource) {
        return new JdbcTemplate(dataSource);
    }

    @Bean("mainStorageOperation")
    public FMybatisTemplate mainStorageOperation(@Qualifier("sqlSessionFactory") SqlSessionFactory sqlSessionFactory) {
        // The SIMPLE executor prepares and runs each statement on its own, with no batching or
        // statement reuse.
        return new FMybatisTemplate(sqlSessionFactory, ExecutorType.SIMPLE);
    }

    /**
     * 启动时按表 datasource 加载全部数据源, 路由键为数据源编码
     */
    @Bean("dynamicDataSource")
    public DynamicRoutingDataSource dynamicDataSource(@Qualifier("jdbcMainTemplate") JdbcTemplate jdbcMainTemplate) {
        Map<Object, Object> dataSourceMap = new HashMap<>();
        // Each row is a column-name map; fastjson copies it onto the model by property name, so
        // the column names decide which fields get filled.
        List<Map<String, Object>> list = jdbcMainTemplate.queryForList("select * from datasource");
        for (Map<String, Object> row : list) {
            DataSourceModel model = new JSONObject(row).toJavaObject(DataSourceModel.class);
            DataSource dataSource = createDateSource(model);
            // Rows missing ip, port or db get no pool, and their code cannot be routed; two rows
            // with the same code leave only the later pool in the map.
            if (dataSource != null) {
                dataSourceMap.put(model.getCode(), dataSource);
                logger.info("加载数据源[{}]", model.getCode());
            }
        }
        DynamicRoutingDataSource dynamicDataSource = new DynamicRoutingDataSource();
        // No default target is set, so a thread key with no pool, null included, makes
        // getConnection fail rather than reach another database. Spring calls afterPropertiesSet
        // on the returned bean, which resolves this map.
        dynamicDataSource.setTargetDataSources(dataSourceMap);
        return dynamicDataSource;
    }

    @Bean("dynamicTemplate")
    public JdbcTemplate dynamicTemplate(@Qualifier("dynamicDataSource") DataSource dynamicDataSource) {
        return new JdbcTemplate(dynamicDataSource);
    }

    @Bean("dbtool.datasource")
    public DataSourceServieImpl dataSourceServieImpl(@Qualifier("mainStorageOperation") FMybatisTemplate mybatisTemplate) {
        DataSourceServieImpl service = new DataSourceServieImpl(mybatisTemplate, "datasource", KEY_FIELD);
        // setUseEntID(false) is applied to the datasource service only; rule, ruletype and slowlog
        // keep the base default.
        service.setUseEntID(false);
        return service;
    }

    @Bean("dbtool.rule")
    public RuleServiceImpl ruleServiceImpl(@Qualifier("mainStorageOperation") FMybatisTemplate mybatisTemplate) {
        return new RuleServiceImpl(mybatisTemplate, "rule", KEY_FIELD);
    }

    @Bean("dbtool.ruletype")
    public RuleTypeServiceImpl ruleTypeServiceImpl(@Qualifier("mainStorageOperation") FMybatisTemplate mybatisTemplate) {
        return new RuleTypeServiceImpl(mybatisTemplate, "ruletype", KEY_FIELD);
    }

    @Bean("dbtool.slowlog")
    public SlowLogServiceImpl slowLogServiceImpl(@Qualifier("mainStorageOperation") FMybatisTemplate mybatisTemplate) {
        return new SlowLogServiceImpl(mybatisTemplate, "slowlog", KEY_FIELD);
    }

    @Bean
    public RestTemplate restTemplate() {
        return new RestTemplate();
    }

    @Bean("jedisConnectionFactory")
    public BaseJedisConnectionFactory jedisConnectionFactory(@Value("${spring.redis.host:localhost}") String host,
                                                             @Value("${spring.redis.port:6379}") int port) {
        BaseJedisConnectionFactory connectionFactory = new BaseJedisConnectionFactory();
        connectionFactory.setHostName(host);
        connectionFactory.setPort(port);
        return connectionFactory;
    }

    /**
     * 按数据源编码读取表 datasource, 生成 MyBatis Generator 的数据库连接配置; 编码不存在时返回 null
     */
    public JDBCConnectionConfiguration jdbcConnectionDynamicConfiguration(FMybatisTemplate mybatisTemplate, String db) {
        // Looks the code up through the MyBatis template with a code-equals criterion; if several
        // rows match, only the first is used.
        List<Map<String, Object>> list = mybatisTemplate.select(new Query(Criteria.where("code").is(db)), "datasource");
        if (list.isEmpty()) {
            return null;
        }
        DataSourceModel model = new JSONObject(list.get(0)).toJavaObject(DataSourceModel.class);
        JDBCConnectionConfiguration configuration = new JDBCConnectionConfiguration();
        // The MySQL driver class is fixed whatever the row's dbType holds.
        configuration.setDriverClass("com.mysql.jdbc.Driver");
        configuration.setConnectionURL(jdbcUrl(model));
        configuration.setUserId(model.getUsername());
        configuration.setPassword(model.getPassword());
        // nullCatalogMeansCurrent=true lets the MySQL driver treat a null catalog as the
        // connection's database, which keeps metadata reads inside the model's db.
        configuration.addProperty("nullCatalogMeansCurrent", "true");
        return configuration;
    }

    /**
     * 创建 MySQL 连接池; 缺少 ip、端口或库名时返回 null
     */
    public DataSource createDateSource(DataSourceModel model) {
        // isAnyEmpty is true when any of the three is null or empty; username and password are not
        // checked.
        if (StringUtils.isAnyEmpty(model.getIp(), model.getPort(), model.getDb())) {
            return null;
        }
        // Default pool settings; a Hikari pool made with the no-arg constructor starts on its
        // first getConnection, so a bad host or password surfaces only then.
        HikariDataSource dataSource = new HikariDataSource();
        dataSource.setJdbcUrl(jdbcUrl(model));
        dataSource.setUsername(model.getUsername());
        dataSource.setPassword(model.getPassword());
        return dataSource;
    }

    private String jdbcUrl(DataSourceModel model) {
        return "jdbc:mysql://" + model.getIp() + ":" + model.getPort() + "/" + model.getDb();
    }
}
