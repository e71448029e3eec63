/*
 * Registers two MyBatis-Plus beans, and only when the property mybatis-plus.enable equals true; if
 * the property is absent, neither bean is created. The interceptor holds a pagination inner
 * interceptor that adds paging to queries run with a page argument. The customizer receives the
 * MyBatis configuration and leaves it unchanged.
 */
package com.product.mybatisplus.config;

import com.baomidou.mybatisplus.annotation.DbType;
import com.baomidou.mybatisplus.autoconfigure.ConfigurationCustomizer;
import com.baomidou.mybatisplus.extension.plugins.MybatisPlusInterceptor;
import com.baomidou.mybatisplus.extension.plugins.inner.PaginationInnerInterceptor;

import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class MybatisPlusConfig {

    /**
     * 分页查询配置
     */
    @ConditionalOnProperty(name = "mybatis-plus.enable", havingValue = "true", matchIfMissing = false)
    @Bean
    public MybatisPlusInterceptor mybatisPlusInterceptor() {
        MybatisPlusInterceptor paginationInterceptor = new MybatisPlusInterceptor();
        // DbType.MYSQL fixes the dialect of the generated paging SQL, so a different database
        // needs a different DbType here.
        paginationInterceptor.addInnerInterceptor(new PaginationInnerInterceptor(DbType.MYSQL));
        return paginationInterceptor;
    }

    /**
     * 关闭已废弃的执行器
     */
    @ConditionalOnProperty(name = "mybatis-plus.enable", havingValue = "true", matchIfMissing = false)
    @Bean
    public ConfigurationCustomizer configurationCustomizer() {
        return configuration -> { }; // MP 3.4.3.4 无 setUseDeprecatedExecutor(旧执行器已移除)
    }
}
