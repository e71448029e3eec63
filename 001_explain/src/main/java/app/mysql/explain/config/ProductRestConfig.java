package app.mysql.explain.config;

import com.product.controller.ProductRest;
import com.sun.jersey.api.core.ClassNamesResourceConfig;
import com.sun.jersey.api.core.ResourceConfig;
import com.sun.jersey.spi.container.servlet.ServletContainer;

import org.springframework.boot.web.servlet.ServletRegistrationBean;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * Jersey 1 servlet for ProductRest (version, rest, import, export) under /product, apart from the Spring MVC /rest
 */
@Configuration
public class ProductRestConfig {

    @Bean("productRestServlet")
    public ServletRegistrationBean<ServletContainer> productRestServlet() {
        ClassNamesResourceConfig config = new ClassNamesResourceConfig(ProductRest.class);
        config.getFeatures().put(ResourceConfig.FEATURE_DISABLE_WADL, true);
        ServletRegistrationBean<ServletContainer> registration = new ServletRegistrationBean<>(new ServletContainer(config), "/product/*");
        registration.setName("productRest");
        return registration;
    }
}
