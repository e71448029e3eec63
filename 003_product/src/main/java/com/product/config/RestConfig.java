/*
 * Adds a CustomClientHttpRequestInterceptor, built from the Spring environment, to the
 * application's shared RestTemplate when service.deploy.mode is "tomcat". The @Bean method returns
 * nothing and runs once while the context starts.
 */
package com.product.config;

import com.product.rest.interceptor.CustomClientHttpRequestInterceptor;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.AutoConfigureAfter;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.env.ConfigurableEnvironment;
import org.springframework.http.client.ClientHttpRequestInterceptor;
import org.springframework.web.client.RestTemplate;

@Configuration
@ConditionalOnProperty(name = "service.deploy.mode", havingValue = "tomcat")
@AutoConfigureAfter({ RestTemplate.class })
public class RestConfig {
	@Autowired
	ConfigurableEnvironment environment;
	@Autowired
	RestTemplate restTemplate;

	@Bean
	public void addRestInterceptor() {
		// RestTemplate returns its live interceptor list, so adding to it changes the shared
		// template in place for every later request.
		List<ClientHttpRequestInterceptor> interceptors = restTemplate.getInterceptors();
		if (interceptors == null) {
			restTemplate.getInterceptors().add(new CustomClientHttpRequestInterceptor(environment));
		}
		interceptors.add(new CustomClientHttpRequestInterceptor(environment));
	}
}
