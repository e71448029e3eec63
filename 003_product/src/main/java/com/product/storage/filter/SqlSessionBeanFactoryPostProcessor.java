/*
 * Adds row-scope and paging interceptors to MyBatis session factory beans before Spring
 * initializes them. The bean is created only when `calnotor.auth` or `oceanbase.enabled` is true.
 * For a plain `SqlSessionFactoryBean`, the existing interceptors come from parsing the XML config
 * at `mybatisPath`. For a MyBatis-Plus factory bean, they come from its `plugins` field read by
 * reflection. If a wanted interceptor is missing and its flag is on, a new array one slot longer
 * is built with it appended last, and that array is set back on the bean. The data-range wrapper
 * is added before the page interceptor, so both can be stacked.
 */
package com.product.storage.filter;

import com.baomidou.mybatisplus.extension.spring.MybatisSqlSessionFactoryBean;
import com.github.pagehelper.PageInterceptor;
import com.product.storage.mybatis.ReflectUtil;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import org.apache.ibatis.builder.xml.XMLConfigBuilder;
import org.apache.ibatis.plugin.Interceptor;
import org.apache.ibatis.session.Configuration;
import org.mybatis.spring.SqlSessionFactoryBean;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.BeanCreationException;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.beans.factory.config.BeanPostProcessor;
import org.springframework.boot.autoconfigure.condition.ConditionalOnExpression;
import org.springframework.core.io.DefaultResourceLoader;
import org.springframework.core.io.Resource;
import org.springframework.core.io.ResourceLoader;
import org.springframework.stereotype.Component;

@Component
//calnotor.auth:数据范围，oceanbase.enabled:OB自定义分页,都不启用时，不启用
@ConditionalOnExpression("${calnotor.auth:false}||${oceanbase.enabled:false}")
public class SqlSessionBeanFactoryPostProcessor implements BeanPostProcessor {

    private static final Logger log = LoggerFactory.getLogger(SqlSessionBeanFactoryPostProcessor.class);


    /**
     * Resolved by `DefaultResourceLoader`, so a `classpath:` prefix or a plain resource path both
     * work; the default points at `mybatis-config.xml` on the classpath.
     */
    @Value("${mybatisPath:classpath:mybatis-config.xml}")
    private String mybatisPath;

    @Value("${calnotor.auth:false}")
    private boolean dataRangeEnabled;
    @Value("${oceanbase.enabled:false}")
    private boolean oceanbaseEnabled;
    @Value("${pagehelper.helperDialect:mysql}")
    private String helperDialect;

    @Override
    public Object postProcessBeforeInitialization(Object bean, String beanName) throws BeansException {
        // Only these two factory bean types are changed; every other bean passes through
        // untouched. Doing this before initialization puts the plugins on the bean before its
        // initialization callback runs.
        if (bean instanceof SqlSessionFactoryBean || bean instanceof MybatisSqlSessionFactoryBean) {
            try {
                ResourceLoader resourceLoader = new DefaultResourceLoader();
                Resource resource = resourceLoader.getResource(mybatisPath);

                InputStream inputStream = resource.getInputStream();
                //默认 mybatis-config.xml里面
                XMLConfigBuilder xmlConfigBuilder = new XMLConfigBuilder(inputStream);
                // Parsing yields a `Configuration` whose interceptor list holds the plugins
                // declared in the XML `plugins` element.
                Configuration configuration = xmlConfigBuilder.parse();
                List<Interceptor> interceptors = configuration.getInterceptors();
                if (bean instanceof MybatisSqlSessionFactoryBean) {//MP不加载XML配置，沿用已设置的插件
                    // A null field means no plugins were set, which becomes an empty list so the
                    // size arithmetic below starts at zero.
                    Interceptor[] plugins = (Interceptor[]) ReflectUtil.getFieldValue(bean, "plugins");
                    interceptors = plugins == null ? Arrays.asList() : Arrays.asList(plugins);
                }
                // Counting existing `DataRangeExecutorWrapper` instances keeps a second copy from
                // being appended when the config already declares one.
                long dataRangeCount = interceptors.stream().filter(x -> x instanceof DataRangeExecutorWrapper).count();

                Interceptor[] interceptorArray = null;
                if (dataRangeCount == 0 && dataRangeEnabled){
                    //创建新的Interceptor
                     interceptorArray = new Interceptor[interceptors.size() + 1];
                     // `toArray` copies the list into the first `size` slots of the one-longer
                     // array, leaving the last slot free for the new interceptor.
                     interceptors.toArray(interceptorArray);
                     //自定义的加在最后
                     interceptorArray[interceptorArray.length - 1] = new DataRangeExecutorWrapper();
                     setPlugins(bean, interceptorArray);
                }
                // This checks the original list, because `interceptors` is only reassigned inside
                // the block below.
                long pageCount = interceptors.stream().filter(x -> x instanceof PageInterceptor).count();
                if (pageCount == 0 && oceanbaseEnabled){
                    if (interceptorArray == null)//上面没有创建
                        interceptorArray = new Interceptor[interceptors.size() + 1];
                    else {//上面已创建，在其基础上重新建一个大一位的数组
                        // Example: one configured plugin A with both flags on gives `[A,
                        // DataRange]` above, which is copied here into a three-slot array that
                        // ends as `[A, DataRange, Page]`.
                        interceptors = Arrays.asList(interceptorArray);
                        interceptorArray = new Interceptor[interceptors.size() + 1];
                    }
                    interceptors.toArray(interceptorArray);
                    interceptorArray[interceptorArray.length - 1] = pageInterceptor();
                    setPlugins(bean, interceptorArray);
                }
            } catch (IOException e) {
                // Rethrowing as `BeanCreationException` makes the context fail to start instead of
                // running without the interceptors.
                log.error(e.getMessage(), e);
                //读不到配置时不能装上数据范围与分页插件,不继续启动
                throw new BeanCreationException(beanName, "cannot read " + mybatisPath, e);
            }
        }
        return bean;
    }

    /**
     * Both bean types expose `setPlugins` but share no common type, so the call is dispatched by
     * `instanceof`.
     */
    private void setPlugins(Object bean, Interceptor[] interceptorArray) {
        if (bean instanceof MybatisSqlSessionFactoryBean)
            ((MybatisSqlSessionFactoryBean) bean).setPlugins(interceptorArray);
        else
            ((SqlSessionFactoryBean) bean).setPlugins(interceptorArray);
    }

    /**
     * The PageHelper options set here are: `offsetAsPageNum` uses the `RowBounds` offset as a page
     * number, `rowBoundsWithCount` issues a count query for `RowBounds` paging, and
     * `pageSizeZero=false` keeps a page size of 0 from meaning "all rows". The dialect comes from
     * `pagehelper.helperDialect`, which defaults to mysql.
     */
    private PageInterceptor pageInterceptor(){
        PageInterceptor pageInterceptor = new PageInterceptor();
        Properties properties = new Properties();
        properties.setProperty("offsetAsPageNum", "true");
        properties.setProperty("rowBoundsWithCount", "true");
        properties.setProperty("pageSizeZero", "false");
        properties.setProperty("helperDialect", helperDialect);
        pageInterceptor.setProperties(properties);
        return pageInterceptor;
    }

    /**
     * Nothing is done after initialization; all changes happen in the before-init hook.
     */
    @Override
    public Object postProcessAfterInitialization(Object bean, String beanName) throws BeansException {
        return bean;
    }
}
