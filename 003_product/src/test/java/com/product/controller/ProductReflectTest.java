/*
 * Drives the /rest dispatch of ProductController and ProductRest over a small context holding
 * SpringContext, the "test.row" TestRowService and the logging beans, with cross-timezone handling
 * switched on. Each call builds a fresh controller with a ProductReflect and a mock request
 * carrying a timeZone parameter. The test then checks the response JSON and the last row
 * TestRowService recorded. Covered cases are dispatch of "bean.method" strings with session and
 * params, returncode 10000 for unknown beans or methods, Base64-decoded params when encrypt is
 * "1", and the argument order of ProductRest.
 */
package com.product.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.product.component.ILogFileRecoderServiceImpl;
import com.product.component.TestRowService;
import com.product.timezone.TimeZoneUtil;
import com.product.util.EncryptUtils;
import com.product.util.SpringContext;
import com.shiji.core.component.OpLogServiceImpl;

import java.net.URLEncoder;
import java.util.Collections;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.core.env.MapPropertySource;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

class ProductReflectTest {

	/**
	 * Built once in start and shared by all tests; the "test.row" bean keeps its rows across
	 * tests, so each test reads only the last row.
	 */
	private static AnnotationConfigApplicationContext context;

	@BeforeAll
	static void start() {
		context = new AnnotationConfigApplicationContext();
		context.registerBean(SpringContext.class);
		// The dotted bean name matters: the request method "test.row.onInsert" resolves to this
		// bean and its onInsert, so everything before the last dot names the bean.
		context.registerBean("test.row", TestRowService.class);
		context.registerBean(OpLogServiceImpl.class);
		context.registerBean(ILogFileRecoderServiceImpl.class);
		// addFirst gives this property precedence over other sources, and it has to be added
		// before refresh so beans reading it at startup see it.
		context.getEnvironment().getPropertySources()
				.addFirst(new MapPropertySource("test", Collections.singletonMap("db.cross_timezone.enabled", "true")));
		context.refresh();
	}

	@AfterAll
	static void stop() {
		context.close();
	}

	/** POST /rest as DbToolController serves it */
	private JSONObject rest(String method, String session, String encrypt, String param) {
		ProductController controller = new ProductController();
		controller.rcm = new ProductReflect();
		MockHttpServletRequest request = new MockHttpServletRequest();
		request.setParameter("timeZone", "Asia/Shanghai");
		controller.request = request;
		RequestContextHolder.setRequestAttributes(new ServletRequestAttributes(request));
		// onRestService answers with a JSON string, parsed here so the tests can read returncode
		// and data.
		return JSON.parseObject(controller.onRestService(method, session, null, null, null, null, encrypt, param));
	}

	private JSONObject lastRow() {
		TestRowService service = context.getBean("test.row", TestRowService.class);
		return service.rows.get(service.rows.size() - 1);
	}

	@Test
	void dispatchesBeanMethodWithSessionAndParams() throws Exception {
		// The session JSON travels URL-encoded, including the space in user_name.
		String session = URLEncoder.encode("{\"ent_id\":7,\"user_name\":\"u 1\",\"user_code\":\"c1\"}", "utf-8");
		JSONObject response = rest("test.row.onInsert", session, "0", "{\"name\":\"a\",\"_flag\":\"I\"}");

		assertEquals("0", response.getString("returncode"));
		JSONObject row = lastRow();
		assertEquals(response.getJSONObject("data").getString("id"), row.getString("id"));
		assertEquals("a", row.getString("name"));
		// The session's ent_id reaches the row as entId and its user_code as creator, while the
		// "_flag" sent in the params is dropped before the row is stored.
		assertEquals(7L, row.getLongValue("entId"));
		assertEquals("c1", row.getString("creator"));
		assertFalse(row.containsKey("_flag"));
		// The service saw the request's time zone during the call, but TimeZoneUtil's current zone
		// is null again afterwards, so the zone is bound only for the duration of the call.
		assertEquals("Asia/Shanghai", context.getBean("test.row", TestRowService.class).timeZone);
		assertNull(TimeZoneUtil.getCurrentTimeZone());
	}

	@Test
	void unknownBeanOrMethodFailsWithFrameworkMessage() {
		// Each pair is a method string and the exact error text expected; the last string has no
		// dot at all, so no bean name can be split from it.
		for (String[] c : new String[][] { { "nobean.onInsert", "未找到请求映射方法【nobean.onInsert】" },
				{ "test.row.noSuch", "未找到请求映射方法【test.row.noSuch】" }, { "onInsert", "请求映射方法错误" } }) {
			JSONObject response = rest(c[0], null, "0", "{}");
			assertEquals("10000", response.getString("returncode"));
			assertEquals(c[1], response.getString("data"));
		}
	}

	@Test
	void encryptedParamsAreBase64Decoded() {
		JSONObject response = rest("test.row.onInsert", null, "1", EncryptUtils.encoderBase64("{\"name\":\"enc\"}"));

		assertEquals("0", response.getString("returncode"));
		assertEquals("enc", lastRow().getString("name"));
		// With no session, entId falls back to 0.
		assertEquals(0L, lastRow().getLongValue("entId"));
	}

	/** ProductRest /rest passes (param, encrypt) in the same order as ProductController */
	@Test
	void productRestPassesParamAndEncryptInOrder() {
		// In this call "3" ends up as entId and "0" as the encrypt flag, so the plain JSON param
		// is read as is; swapping param and encrypt would feed the flag in as JSON and break the
		// insert.
		String result = new ProductRest().callRestService("test.row.onInsert", null, null, "{\"name\":\"b\"}", "3", null, "u", "0", null);

		assertEquals("0", JSON.parseObject(result).getString("returncode"));
		assertEquals("b", lastRow().getString("name"));
		assertEquals(3L, lastRow().getLongValue("entId"));
	}
}
