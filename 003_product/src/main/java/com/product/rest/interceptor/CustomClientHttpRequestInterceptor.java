/*
 * RestTemplate interceptor that reroutes any request whose host has a rest.service.<host>
 * property. The scheme, host and port are taken from the configured URL, and that URL's path is
 * put in front of the request path. Requests to hosts without such a property pass through
 * unchanged.
 */
package com.product.rest.interceptor;

import java.io.IOException;
import java.net.URI;

import org.springframework.core.env.ConfigurableEnvironment;
import org.springframework.http.HttpRequest;
import org.springframework.http.client.ClientHttpRequestExecution;
import org.springframework.http.client.ClientHttpRequestInterceptor;
import org.springframework.http.client.ClientHttpResponse;
import org.springframework.http.client.support.HttpRequestWrapper;
import org.springframework.util.StringUtils;
import org.springframework.web.util.UriComponentsBuilder;

/**
 * 非注册中心(tomcat)部署时,按配置 rest.service.&lt;服务名&gt; 把 http://服务名/... 改写为实际地址(含其上下文路径)
 */
public class CustomClientHttpRequestInterceptor implements ClientHttpRequestInterceptor {

	private static final String PREFIX = "rest.service.";

	private final ConfigurableEnvironment environment;

	public CustomClientHttpRequestInterceptor(ConfigurableEnvironment environment) {
		this.environment = environment;
	}

	@Override
	public ClientHttpResponse intercept(HttpRequest request, byte[] body, ClientHttpRequestExecution execution)
			throws IOException {
		URI uri = request.getURI();
		String baseUrl = environment.getProperty(PREFIX + uri.getHost());
		if (StringUtils.isEmpty(baseUrl)) {
			return execution.execute(request, body);
		}
		URI base = URI.create(baseUrl);
		URI target = UriComponentsBuilder.fromUri(uri).scheme(base.getScheme()).host(base.getHost())
				.port(base.getPort()).replacePath(StringUtils.trimTrailingCharacter(base.getRawPath(), '/') + uri.getRawPath())
				.build(true).toUri();
		// Only the URI is replaced; everything else is taken from the original request.
		return execution.execute(new HttpRequestWrapper(request) {
			@Override
			public URI getURI() {
				return target;
			}
		}, body);
	}
}
