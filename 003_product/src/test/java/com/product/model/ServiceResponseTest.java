/*
 * Loads BaseConfiger's messages, then checks that buildFailure fills data from a code's message,
 * echoes an unknown code, formats a default pattern with arguments, and serializes as data plus
 * returncode.
 */
package com.product.model;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.alibaba.fastjson.JSON;
import com.product.config.BaseConfiger;

import org.junit.jupiter.api.Test;

class ServiceResponseTest {

	@Test
	void failureTextsAndJsonShape() {
		new BaseConfiger().onMessageSourceHelper();

		assertEquals("登录会话不存在,请重新登录", ServiceResponse.buildFailure(null, "50001").getData());
		assertEquals("99999", ServiceResponse.buildFailure(null, "99999").getData());
		assertEquals("请求条件缺内部ID关键字id",
				ServiceResponse.buildFailure(null, "50000", "请求条件缺内部ID关键字{0}", new Object[] { "id" }).getData());
		assertEquals("{\"data\":\"x\",\"returncode\":\"50003\"}", JSON.toJSONString(ServiceResponse.buildFailure(null, "50003", "x")));
	}
}
