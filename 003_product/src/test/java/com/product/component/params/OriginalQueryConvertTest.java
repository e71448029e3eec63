/*
 * Converts request params with OriginalQueryConvert.onConvert against TestRow's fields, builds a
 * Query with baseCreateQuery, and compares the resulting filter document.
 */
package com.product.component.params;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.product.component.TestRow;

import java.util.Collections;

import org.bson.Document;
import org.junit.jupiter.api.Test;
import org.springframework.data.mongodb.core.query.Query;

class OriginalQueryConvertTest {

	private final OriginalQueryConvert convert = new OriginalQueryConvert();

	@Test
	void paramsBecomeCriteriaOfPersistentFieldsOnly() {
		// "a,b" becomes $in, and < and != become $lt and $ne, with "$null" read as null. A list
		// becomes $in. note (@NotField), _flag, searchPluginFlag and page_no are dropped, while
		// the @Creator field creator stays.
		JSONObject params = JSON.parseObject("{\"name\":\"a,b\",\"entId\":{\"$gte\":1,\"<\":9,\"!=\":\"$null\"},\"id\":[1,2],\"creator\":\"c\","
				+ "\"note\":\"x\",\"_flag\":\"I\",\"searchPluginFlag\":false,\"page_no\":1}");

		Query query = convert.baseCreateQuery(new Query(),
				convert.onConvert(params, Collections.singletonMap("page_no", 1), TestRow.class));

		assertEquals(Document.parse("{name:{$in:['a','b']}, entId:{$gte:1,$lt:9,$ne:null}, id:{$in:[1,2]}, creator:'c'}"),
				query.getQueryObject());
	}

	@Test
	void noParamsLeaveQueryUnfiltered() {
		Query query = convert.baseCreateQuery(new Query(),
				convert.onConvert(new JSONObject(), Collections.emptyMap(), TestRow.class));

		// Empty params give an empty filter, so the query matches every row.
		assertTrue(query.getQueryObject().isEmpty());
	}
}
