package com.product.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.alibaba.fastjson.JSON;

import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

/** SimplePropertyFilter keeps the listed fields (any case) and drops ignored ones first. */
class SimplePropertyFilterTest {

	@Test
	void keepsListedFieldsAndDropsIgnoredOnes() {
		Map<String, Object> row = new LinkedHashMap<>();
		row.put("id", 1);
		row.put("Name", "a");
		row.put("pwd", "x");
		SimplePropertyFilter filter = new SimplePropertyFilter("ID", "name");
		assertEquals("{\"id\":1,\"Name\":\"a\"}", JSON.toJSONString(row, filter));

		filter.addIgnoreFields("NAME");
		assertEquals("{\"id\":1}", JSON.toJSONString(row, filter));
		filter.clearFilterFields();
		assertEquals("{\"id\":1,\"pwd\":\"x\"}", JSON.toJSONString(row, filter));
	}
}
