/*
 * Builds the relational data-access stack and a few shared service beans for the application. A
 * Hikari-based "datasource" comes first, with the cross-timezone property choosing its class.
 * JdbcTemplate, the transaction manager and exactly one "sqlSessionFactory" are built on it, and
 * the mybatis-plus.enable property picks between plain MyBatis and MyBatis-Plus. The
 * SqlSessionTemplate and the batch-mode FMybatisTemplate are then built on whichever factory was
 * registered. Message lookup, reflection, authority, slice and log-recorder beans are also
 * declared here, and the last two step aside if another bean of their type already exists.
 */
package com.product.config;

import com.baomidou.mybatisplus.core.MybatisConfiguration;
import com.baomidou.mybatisplus.extension.plugins.MybatisPlusInterceptor;
import com.baomidou.mybatisplus.extension.spring.MybatisSqlSessionFactoryBean;
import com.product.component.AuthorityBaseServiceImpl;
import com.product.component.ILogFileRecoderServiceImpl;
import com.product.controller.ProductReflect;
import com.product.language.MessageSourceHelper;
import com.product.mybatisplus.config.MybatisPlusConfig;
import com.product.storage.slice.filter.SliceBase;
import com.product.storage.template.FMybatisTemplate;
import com.product.timezone.TimeZoneHikariDataSource;
import com.product.util.UniqueID;
import com.shiji.core.service.ILogRecoderService;
import com.zaxxer.hikari.HikariDataSource;

import javax.sql.DataSource;

import org.apache.ibatis.logging.stdout.StdOutImpl;
import org.apache.ibatis.plugin.Interceptor;
import org.apache.ibatis.session.ExecutorType;
import org.apache.ibatis.session.SqlSessionFactory;
import org.mybatis.spring.SqlSessionFactoryBean;
import org.mybatis.spring.SqlSessionTemplate;
import org.mybatis.spring.annotation.MapperScan;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.AutoConfigureAfter;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.autoconfigure.data.mongo.MongoDataAutoConfiguration;
import org.springframework.boot.autoconfigure.mongo.MongoAutoConfiguration;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.boot.jdbc.DataSourceBuilder;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.DependsOn;
import org.springframework.context.annotation.Primary;
import org.springframework.context.support.ResourceBundleMessageSource;
import org.springframework.core.io.DefaultResourceLoader;
import org.springframework.core.io.Resource;
import org.springframework.core.io.ResourceLoader;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.DataSourceTransactionManager;
import org.springframework.scheduling.annotation.EnableScheduling;
import org.springframework.transaction.PlatformTransactionManager;

@Configuration
@EnableAutoConfiguration(exclude = { MongoAutoConfiguration.class, MongoDataAutoConfiguration.class })
@AutoConfigureAfter({ MybatisPlusConfig.class })
@MapperScan(value = { "com.normal.*.mapper", "com.product.*.mapper" })
@EnableScheduling
public class BaseConfiger {

	private static final Logger log = LoggerFactory.getLogger(BaseConfiger.class);
	
	// The property is false unless set, so the plain Hikari data source is the default.
	@Value("${db.cross_timezone.enabled:false}")
	boolean db_cross_timezone;

	// Spring injection replaces the field initializer, so the DefaultResourceLoader is only a
	// placeholder until the context's loader is set.
	@Autowired
	protected ResourceLoader resourceLoader = new DefaultResourceLoader();

	@Bean(name = "UniqueID")
	UniqueID onUniqueIDTemplate() throws Exception {
		UniqueID instance = new UniqueID();
		// The host id is fixed in code rather than read from configuration, so every instance
		// started from this configuration gets the same value.
		instance.setHostId("120");
		return instance;
	}

	@Bean(name = "datasource")
	@ConfigurationProperties(prefix = "spring.datasource")
	@Primary
	public DataSource onHikariDataSource() {
		DataSource dataSource=null;
		// Spring binds spring.datasource.* onto whichever object this method returns, so both
		// branches are configured from the same property set.
		if(db_cross_timezone) {
			dataSource = new TimeZoneHikariDataSource();
		}else {
			dataSource = DataSourceBuilder.create().type(HikariDataSource.class).build();
		}
		return dataSource;}

	@Bean(name = "JdbcTemplate")
	@DependsOn({ "datasource" })
	@Primary
	public JdbcTemplate onJdbcTemplate(@Qualifier("datasource") DataSource dataSource) {
		log.info("---> creating JdbcTemplate");
		return new JdbcTemplate(dataSource);
	}

	// Spring injects the object produced by the factory bean registered under "sqlSessionFactory",
	// not the factory bean itself, so this works with either MyBatis variant.
	@Bean(name = "sqlSessionTemplate")
	@DependsOn({ "sqlSessionFactory" })
	@Primary
	public SqlSessionTemplate sessionTemplate(
			@Qualifier("sqlSessionFactory") SqlSessionFactory sqlSessionFactory) {
		log.info("---> creating SqlSessionTemplate");
		return new SqlSessionTemplate(sqlSessionFactory);
	}

	// This definition is used when mybatis-plus.enable is "false" or missing, and mapper mapping
	// comes from mybatis-config.xml on the classpath.
	@Autowired
	@ConditionalOnProperty(name = "mybatis-plus.enable", havingValue = "false", matchIfMissing = true)
	@Bean(name = "sqlSessionFactory")
	@DependsOn({ "datasource" })
	@Primary
	public SqlSessionFactoryBean onSqlSessionFactoryBean(@Qualifier("datasource") DataSource datasource) {
		log.info("---> creating SqlSessionFactoryBean");
		SqlSessionFactoryBean service = new SqlSessionFactoryBean();
		Resource resource = resourceLoader.getResource("classpath:mybatis-config.xml");
		service.setConfigLocation(resource);
		service.setDataSource(datasource);
		return service;
	}

	/**
	 * 全局修改配置 mybatis-plus.configuration.log-impl=
	 */
	@ConditionalOnProperty(name = "mybatis-plus.enable", havingValue = "true", matchIfMissing = false)
	@Bean(name = "globalConfiguration")
	@ConfigurationProperties(prefix = "mybatis-plus.configuration")
	public MybatisConfiguration globalConfiguration() {
		return new MybatisConfiguration();
	}

	@Autowired
	@ConditionalOnProperty(name = "mybatis-plus.enable", havingValue = "true", matchIfMissing = false)
	@Bean(name = "sqlSessionFactory")
	@DependsOn({ "datasource" })
	@Primary
	public MybatisSqlSessionFactoryBean onMybatisSqlSessionFactoryBean(
			@Qualifier("datasource") DataSource datasource, MybatisConfiguration mybatisPlusConfiguration,
			MybatisPlusInterceptor paginationInterceptor) {
		// This definition is used only when mybatis-plus.enable is "true", with the bound global
		// configuration and the pagination interceptor from MybatisPlusConfig.
		log.info("---> creating SqlSessionFactoryBean");
		MybatisSqlSessionFactoryBean service = new MybatisSqlSessionFactoryBean();
		// Property binding has already happened at this point, so this setting wins and SQL
		// logging goes to standard output whatever log-impl was configured.
		mybatisPlusConfiguration.setLogImpl(StdOutImpl.class);
		service.setConfiguration(mybatisPlusConfiguration);
		// The array replaces the plugin list, so pagination is the only interceptor registered.
		service.setPlugins(new Interceptor[]{
	            paginationInterceptor
	    });
		service.setDataSource(datasource);
		return service;
	}

	@Autowired
	@Bean(name = "StorageOperation")
	@Qualifier(value = "StorageOperation")
	@DependsOn({ "sqlSessionFactory" })
	@Primary
	public FMybatisTemplate onFMybatisTemplate(@Qualifier("sqlSessionFactory") SqlSessionFactory sqlSessionFactory) {
		// In BATCH mode MyBatis queues statements and sends them when the batch is flushed or the
		// transaction commits, so callers should not rely on per-statement update counts.
		return new FMybatisTemplate(sqlSessionFactory, ExecutorType.BATCH);
	}

	@Autowired
	@Bean(name = "primaryTransactionManager")
	@DependsOn({ "datasource" })
	@Primary
	public PlatformTransactionManager transactionManager(@Qualifier("datasource") DataSource datasource) {
		// JdbcTemplate and the MyBatis sessions use this same data source, so they take part in
		// the transactions this manager opens.
		return new DataSourceTransactionManager(datasource);
	}

	@Bean(name = "ServiceMethodReflect")
	public ProductReflect onProductReflect() {
		return new ProductReflect();
	}

	@Bean(name = "messageSource")
	public ResourceBundleMessageSource onResourceBundleMessageSource() {
		ResourceBundleMessageSource messageSource = new ResourceBundleMessageSource();
		// Messages are looked up in message.properties and its locale variants on the classpath,
		// and those files are read as UTF-8.
		messageSource.setBasenames("message");
		messageSource.setDefaultEncoding("UTF-8");
		return messageSource;
	}

	@Bean(name = "messageSourceHelper")
	public MessageSourceHelper onMessageSourceHelper() {
		MessageSourceHelper messageSourceHelper = new MessageSourceHelper();
		// Calls between @Bean methods of a @Configuration class go through Spring's proxy, so this
		// returns the registered "messageSource" singleton rather than a second instance.
		messageSourceHelper.setMessageSource(onResourceBundleMessageSource());
		return messageSourceHelper;
	}

	@Bean(name = "authorityBaseServiceImpl")
	public AuthorityBaseServiceImpl onAuthorityBaseServiceImpl() {
		return new AuthorityBaseServiceImpl();
	}

	// Spring calls SliceBase.init once the instance is created, and the bean is registered only if
	// no SliceBase bean exists when the condition is checked.
	@Bean(initMethod = "init")
	@ConditionalOnMissingBean
	public SliceBase initSliceBase() {
		return new SliceBase();
	}

	@Bean
	@ConditionalOnMissingBean
	public ILogRecoderService initLogRecoder() {
		return new ILogFileRecoderServiceImpl();
	}
}
