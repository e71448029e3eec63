package app.mysql.explain.config;

import com.product.controller.ProductRest;
import com.sun.jersey.api.core.ClassNamesResourceConfig;
import com.sun.jersey.api.core.ResourceConfig;
import com.sun.jersey.spi.container.servlet.ServletContainer;

import org.springframework.boot.web.servlet.ServletRegistrationBean;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * ProductRest(版本、rest、导入、导出)的Jersey 1 servlet, 挂在 /product 下, 与Spring MVC的 /rest 分开; 不生成WADL(需JAXB)
 */
@Configuration
public class ProductRestConfig {

    @Bean("productRestServlet")
    public ServletRegistrationBean<ServletContainer> productRestServlet() {
        // Only ProductRest is registered. No package scanning is done.
        ClassNamesResourceConfig config = new ClassNamesResourceConfig(ProductRest.class);
        config.getFeatures().put(ResourceConfig.FEATURE_DISABLE_WADL, true);
        ServletRegistrationBean<ServletContainer> registration = new ServletRegistrationBean<>(new ServletContainer(config), "/product/*");
        registration.setName("productRest");
        return registration;
    }
}
