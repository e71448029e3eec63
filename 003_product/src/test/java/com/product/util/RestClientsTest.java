package com.product.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.product.annotation.ReferService;
import com.product.annotation.ReferServiceImpl;
import com.product.config.RestConfig;
import com.product.model.ServiceSession;
import com.product.model.UrlConfigBean;
import com.product.service.OperationFlag;
import com.product.timezone.TimeZoneUtil;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.core.env.MapPropertySource;
import org.springframework.http.client.ClientHttpRequestFactory;
import org.springframework.util.StreamUtils;
import org.springframework.web.client.HttpServerErrorException;
import org.springframework.web.client.RestTemplate;

/** RestBaseUtils, RestApacheUtils and RestConfig's interceptor against a local HTTP server. */
class RestClientsTest {

	static HttpServer server;
	static String base;

	@BeforeAll
	static void startServer() throws Exception {
		server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		base = "http://localhost:" + server.getAddress().getPort();
		server.createContext("/", exchange -> {
			JSONObject echo = new JSONObject();
			echo.put("method", exchange.getRequestMethod());
			echo.put("path", exchange.getRequestURI().getPath());
			echo.put("query", exchange.getRequestURI().getQuery());
			echo.put("type", exchange.getRequestHeaders().getFirst("Content-Type"));
			echo.put("auth", exchange.getRequestHeaders().getFirst("Authorization"));
			echo.put("body", StreamUtils.copyToString(exchange.getRequestBody(), StandardCharsets.UTF_8));
			String text = echo.toJSONString();
			int status = 200;
			if (echo.getString("path").equals("/env")) {
				text = "{\"returncode\":\"0\",\"data\":\"" + base + "/order/save\"}";
			} else if (echo.getString("path").equals("/refer")) {
				text = "{\"returncode\":\"0\",\"data\":{\"shop\":[{\"shop_name\":\"S1\",\"shop_code\":\"C1\"}]}}";
			} else if (echo.getString("path").equals("/fail")) {
				status = 500;
			}
			byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(status, bytes.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(bytes);
			}
		});
		server.start();
	}

	@AfterAll
	static void stopServer() {
		server.stop(0);
	}

	static AnnotationConfigApplicationContext context(String... properties) {
		AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext();
		JSONObject props = new JSONObject();
		for (int i = 0; i < properties.length; i += 2) {
			props.put(properties[i], properties[i + 1]);
		}
		context.getEnvironment().getPropertySources().addFirst(new MapPropertySource("test", props));
		context.registerBean(SpringContext.class);
		context.registerBean(RestTemplate.class);
		return context;
	}

	@Test
	void restBaseUtilsPostsTheSessionAndBodyAndGets() {
		try (AnnotationConfigApplicationContext context = context()) {
			context.refresh();
			ClientHttpRequestFactory factory = context.getBean(RestTemplate.class).getRequestFactory();
			ServiceSession session = new ServiceSession();
			session.setUser_name("tom");

			JSONObject post = JSON.parseObject(RestBaseUtils.onHttpPost(base + "/rule/save?session={session}", session, "{\"a\":1}", String.class));
			assertEquals("POST", post.getString("method"));
			assertEquals("{\"a\":1}", post.getString("body"));
			assertTrue(post.getString("type").startsWith("application/json"));
			assertTrue(RestBaseUtils.onURLDecoder(post.getString("query"), "UTF-8").contains("\"user_name\":\"tom\""));

			JSONObject get = JSON.parseObject(RestBaseUtils.onHttpGet(0, 1000, 1000, null, base + "/rule/list", null, String.class, null, null));
			assertEquals("GET", get.getString("method"));
			assertEquals("/rule/list", get.getString("path"));
			assertSame(factory, context.getBean(RestTemplate.class).getRequestFactory());
		}
	}

	@Test
	void restBaseUtilsForwardsTheTimeZoneAndRethrowsErrors() {
		try (AnnotationConfigApplicationContext context = context()) {
			context.refresh();
			TimeZoneUtil.setCurrentTimeZone("Asia/Shanghai");
			try {
				JSONObject get = JSON.parseObject(RestBaseUtils.onHttpGet(0, 1000, 1000, null, base + "/rule/list", null, String.class, null, null));
				assertEquals("/rule/list", get.getString("path"));
				assertEquals("timeZone=Asia/Shanghai", get.getString("query"));
				get = JSON.parseObject(RestBaseUtils.onHttpGet(0, 1000, 1000, null, base + "/rule/list?page=1", null, String.class, null, null));
				assertEquals("page=1&timeZone=Asia/Shanghai", get.getString("query"));
			} finally {
				TimeZoneUtil.timeZoneThreadLocal.remove();
			}
			assertThrows(HttpServerErrorException.class,
					() -> RestBaseUtils.onHttpPost(base + "/fail", null, "{}", String.class));
			assertEquals("执行订单远程POST请求【http://x/y】超时",
					RestBaseUtils.onErrorDiscovery("订单", "http://x/y", "Read timed out executing POST http://x/y"));
		}
	}

	@Test
	void restApacheUtilsPostsAndGetsWithBasicAuth() throws Exception {
		RestApacheUtils rest = new RestApacheUtils("user", "pwd");
		try {
			JSONObject post = JSON.parseObject(rest.doPost(base + "/rule/save", "{\"a\":1}"));
			assertEquals("POST", post.getString("method"));
			assertEquals("{\"a\":1}", post.getString("body"));
			assertEquals("Basic dXNlcjpwd2Q=", post.getString("auth"));

			JSONObject get = JSON.parseObject(rest.doGet(base + "/rule/list"));
			assertEquals("GET", get.getString("method"));
		} finally {
			rest.close();
		}
	}

	@Test
	void restApacheUtilsLooksUpServiceUrlsThroughTheEnvBean() throws Exception {
		RestApacheUtils rest = new RestApacheUtils(null, null);
		try (AnnotationConfigApplicationContext context = context()) {
			context.refresh();
			assertEquals("未配置服务工厂地址的Bean:[omni.serviceEnvQuery].",
					assertThrows(Exception.class, () -> rest.doPost("${order-service}", "{}")).getMessage());

			UrlConfigBean env = new UrlConfigBean();
			env.setRemoteURL(base + "/env");
			context.getBeanFactory().registerSingleton("omni.serviceEnvQuery", env);
			JSONObject post = JSON.parseObject(rest.doPost("${order-service}", "{\"b\":2}"));
			assertEquals("/order/save", post.getString("path"));
			assertEquals("{\"b\":2}", post.getString("body"));
		} finally {
			rest.close();
		}
	}

	@Test
	void restConfigRewritesServiceHostsOnlyInTomcatMode() {
		try (AnnotationConfigApplicationContext context = context("service.deploy.mode", "tomcat", "rest.service.order-service", base,
				"rest.service.pay-service", base + "/ctx/")) {
			context.register(RestConfig.class);
			context.refresh();
			JSONObject get = JSON.parseObject(context.getBean(RestTemplate.class).getForObject("http://order-service/order/list?page=1", String.class));
			assertEquals("/order/list", get.getString("path"));
			assertEquals("page=1", get.getString("query"));
			get = JSON.parseObject(context.getBean(RestTemplate.class).getForObject("http://pay-service/pay/list", String.class));
			assertEquals("/ctx/pay/list", get.getString("path"));
		}
		try (AnnotationConfigApplicationContext context = context("rest.service.order-service", base)) {
			context.register(RestConfig.class);
			context.refresh();
			assertEquals(Collections.emptyList(), context.getBean(RestTemplate.class).getInterceptors());
		}
	}

	@ReferService(template = "{refer.url}", table = "shop", query = "{\"shop_id\":\"$shopId\"}", set = "{\"name\":\"shop_name\"}", operationFlags = OperationFlag.All)
	@ReferService(template = "{refer.url}", table = "shop", query = "{\"shop_id\":\"$shopId\"}", set = "{\"code\":\"shop_code\"}", operationFlags = OperationFlag.All)
	static class Order {
	}

	@Test
	void referServiceFillsEveryRowForRepeatedAnnotations() throws Exception {
		try (AnnotationConfigApplicationContext context = context("refer.url", base + "/refer")) {
			context.refresh();
			List<JSONObject> rows = Arrays.asList(new JSONObject().fluentPut("shopId", 1), new JSONObject().fluentPut("shopId", 2));
			new ReferServiceImpl<RestTemplate>() {
				protected RestTemplate getTemplate() {
					return context.getBean(RestTemplate.class);
				}
			}.onAction(null, rows, OperationFlag.Insert, Order.class);
			for (JSONObject row : rows) {
				assertEquals("S1", row.getString("name"));
				assertEquals("C1", row.getString("code"));
			}
		}
	}
}
