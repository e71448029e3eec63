/*
 * Builds the storage beans for the JDBC component tests on the local database named in the URL.
 * One Hikari pool feeds the MyBatis session factory, the transaction manager and the JdbcTemplate
 * the tests read with. ItemServiceImpl is constructed with the MyBatis template built on that
 * factory in batch mode. The remaining beans put log recorders and a RestTemplate into the
 * context.
 */
package com.product.storage.template;

import com.product.component.ILogFileRecoderServiceImpl;
import com.shiji.core.component.OpLogServiceImpl;
import com.shiji.core.service.ILogRecoderService;
import com.zaxxer.hikari.HikariDataSource;

import javax.sql.DataSource;

import org.apache.ibatis.session.ExecutorType;
import org.apache.ibatis.session.SqlSessionFactory;
import org.mybatis.spring.SqlSessionFactoryBean;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.io.ClassPathResource;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.DataSourceTransactionManager;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.annotation.EnableTransactionManagement;
import org.springframework.web.client.RestTemplate;

/** The storage beans as BaseConfiger builds them (plain MyBatis mode), on the MariaDB of the build (dbtool/dbtool). */
@Configuration
@EnableTransactionManagement(proxyTargetClass = true)
public class JdbcTestConfig {

    /**
     * MyBatis and JdbcTemplate share this pool, so the tests can read back directly the rows the
     * component writes.
     */
    @Bean(name = "datasource")
    public DataSource datasource() {
        HikariDataSource ds = new HikariDataSource();
        ds.setJdbcUrl("jdbc:mysql://localhost:3306/dbtool?useSSL=false&allowPublicKeyRetrieval=true&characterEncoding=utf8");
        ds.setUsername("dbtool");
        ds.setPassword("dbtool");
        return ds;
    }

    @Bean(name = "sqlSessionFactory")
    public SqlSessionFactoryBean sqlSessionFactory(DataSource datasource) {
        SqlSessionFactoryBean factory = new SqlSessionFactoryBean();
        factory.setConfigLocation(new ClassPathResource("mybatis-config.xml"));
        factory.setDataSource(datasource);
        return factory;
    }

    @Bean(name = "StorageOperation")
    public FMybatisTemplate storageOperation(SqlSessionFactory sqlSessionFactory) {
        // With the BATCH executor, MyBatis queues statements and sends them on flush or commit.
        return new FMybatisTemplate(sqlSessionFactory, ExecutorType.BATCH);
    }

    @Bean(name = "primaryTransactionManager")
    public PlatformTransactionManager transactionManager(DataSource datasource) {
        return new DataSourceTransactionManager(datasource);
    }

    @Bean
    public JdbcTemplate jdbcTemplate(DataSource datasource) {
        return new JdbcTemplate(datasource);
    }

    @Bean
    public ILogRecoderService logRecoder() {
        return new ILogFileRecoderServiceImpl();
    }

    @Bean
    public OpLogServiceImpl opLogService() {
        return new OpLogServiceImpl();
    }

    @Bean
    public RestTemplate restTemplate() {
        return new RestTemplate();
    }

    @Bean
    public ItemServiceImpl itemService(FMybatisTemplate storageOperation) {
        return new ItemServiceImpl(storageOperation);
    }
}
