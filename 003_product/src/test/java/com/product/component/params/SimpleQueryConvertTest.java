/*
 * Each case converts fastjson's lenient JSON with a null field class and compares the Mongo filter
 * document that baseCreateQuery produces.
 */
package com.product.component.params;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.alibaba.fastjson.JSON;

import java.util.Collections;

import org.bson.Document;
import org.junit.jupiter.api.Test;
import org.springframework.data.mongodb.core.query.Query;

/** SimpleQueryConvert: request params to a Mongo query */
class SimpleQueryConvertTest {

	SimpleQueryConvert convert = new SimpleQueryConvert();

	private Document query(String params) {
		return convert.baseCreateQuery(new Query(), convert.onConvert(JSON.parseObject(params), Collections.singletonMap("page_no", 1), null))
				.getQueryObject();
	}

	@Test
	void listsAndClauses() {
		// A list value becomes $in, and an explicit $nin clause passes through with its list.
		assertEquals(Document.parse("{shop: {$in: ['A', 'B']}, sku: {$nin: ['x', 'z']}}"), query("{'shop':['A','B'],'sku':{'$nin':['x','z']}}"));
		// A plain value stays an equality, and $or and $and keep their nested clauses, including
		// an $and nested inside an $or.
		assertEquals(Document.parse("{qty: 1, $or: [{shop: 'A', sku: 'x'}, {$and: [{shop: 'B'}, {sku: 'y'}]}], $and: [{code: 'S1', qty: {$gt: 0}}]}"),
				query("{'qty':1,'$or':[{'shop':'A','sku':'x'},{'$and':[{'shop':'B'},{'sku':'y'}]}],'$and':[{'code':'S1','qty':{'$gt':0}}]}"));
		// page_no alone yields an empty filter, so paging fields never become criteria.
		assertEquals(new Document(), query("{'page_no':1}"));
	}
}
