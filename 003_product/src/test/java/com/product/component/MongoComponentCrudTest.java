/*
 * Starts a Spring context with MongodbConfig, OpLogServiceImpl, a Mongo op-log recorder and
 * GoodsServiceImpl over an in-memory Mongo. It then calls the goods component as a service caller
 * would and checks both its ServiceResponse and the stored documents. Each test begins with empty
 * goods and opLogList collections and a session for enterprise 7. The tests cover single and batch
 * insert, paged and projected queries, update, delete, flagged save, op-log entries and unique-key
 * refusals.
 */
package com.product.component;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.product.config.InMemoryMongo;
import com.product.config.MongodbConfig;
import com.product.model.RowMap;
import com.product.model.ServiceResponse;
import com.product.model.ServiceSession;
import com.shiji.core.component.OpLogServiceImpl;

import java.util.List;

import org.bson.Document;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.data.mongodb.core.query.Update;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;
import org.springframework.test.context.junit.jupiter.SpringJUnitConfig;

/** Generic CRUD of a Mongo component (MongodbConfig, unique key, op-log to Mongo), driven as a caller drives it. */
@SpringJUnitConfig(MongoComponentCrudTest.Config.class)
class MongoComponentCrudTest {

	@Configuration
	@Import({ MongodbConfig.class, OpLogServiceImpl.class })
	static class Config {
		@Bean
		ILogMongoRecoderServiceImpl logRecoder() {
			return new ILogMongoRecoderServiceImpl();
		}

		@Bean
		GoodsServiceImpl goods(MongoTemplate mongoTemplate) {
			return new GoodsServiceImpl(mongoTemplate);
		}
	}

	@DynamicPropertySource
	static void mongo(DynamicPropertyRegistry registry) {
		// Supplies the Mongo connection properties before the context starts.
		InMemoryMongo.properties(registry, "crud");
	}

	@Autowired
	GoodsServiceImpl goods;
	@Autowired
	MongoTemplate mongo;
	ServiceSession session = new ServiceSession();

	@BeforeEach
	void clean() {
		// Dropping both collections resets the row counts and the op-log order that
		// writesAreLoggedToMongo reads.
		mongo.dropCollection("goods");
		mongo.dropCollection("opLogList");
		// ent_id becomes the stored entId, user_code becomes the creator and user_name becomes the
		// log operator.
		session.setEnt_id(7);
		session.setUser_code("u1");
		session.setUser_name("user one");
	}

	private Object data(ServiceResponse r) {
		// Any return code other than "0" fails the test, with the response data as the message.
		assertEquals("0", r.getReturncode(), String.valueOf(r.getData()));
		return r.getData();
	}

	@SuppressWarnings("unchecked")
	private List<RowMap> query(String params) {
		// Query results sit in the data object under the collection name.
		return (List<RowMap>) ((JSONObject) data(goods.onQuery(session, JSON.parseObject(params)))).get("goods");
	}

	private Document row(String code) {
		return mongo.findOne(Query.query(Criteria.where("code").is(code)), Document.class, "goods");
	}

	@Test
	void crudJob() throws Exception {
		// qty sent as the text '5' is stored as the number 5, and the response carries the
		// generated id.
		long a1 = ((JSONObject) data(goods.onInsert(session, JSON.parseObject("{'code':'A1','name':'apple','qty':'5'}")))).getLongValue("id");
		// Rows under the collection-name key are inserted as a batch and come back as a JSONArray.
		assertEquals(2, ((JSONArray) data(goods.onInsert(session,
				JSON.parseObject("{'goods':[{'code':'B1','name':'banana','qty':20},{'code':'C1','name':'cabbage','qty':1}]}")))).size());
		assertEquals(a1, row("A1").get("id"));
		assertEquals(5, row("A1").get("qty"));
		assertEquals(7L, row("B1").get("entId"));
		assertEquals("u1", row("C1").get("creator"));

		// qty > 1 with a name containing "a" matches banana (20) and apple (5), while cabbage has
		// qty 1. Sorted by qty descending, page 2 of size 1 is apple, and total_results counts
		// both matches.
		JSONObject page = (JSONObject) data(goods.onQuery(session, JSON.parseObject(
				"{'qty':{'$gt':1},'name':{'like':'a'},'order_field':'qty','order_direction':'desc','page_no':2,'page_size':1}")));
		assertEquals(2L, page.getLongValue("total_results"));
		List<?> rows = (List<?>) page.get("goods");
		assertEquals(1, rows.size());
		RowMap apple = (RowMap) rows.get(0);
		assertEquals("apple", apple.get("name"));
		// The returned row carries its id as a String.
		assertEquals(String.valueOf(a1), apple.get("id"));
		// "B1,C1" matches either code, and fields keeps only code in each row.
		List<RowMap> projected = query("{'code':'B1,C1','fields':'code','order_field':'code'}");
		assertEquals("B1", projected.get(0).get("code"));
		assertFalse(projected.get(1).containsKey("name"));

		// An empty qty removes the field instead of storing an empty string.
		data(goods.onUpdate(session, JSON.parseObject("{'id':'" + a1 + "','code':'A1','name':'apple2','qty':''}")));
		assertEquals("apple2", row("A1").get("name"));
		assertFalse(row("A1").containsKey("qty"));

		// Delete also works through a non-key field, here code.
		data(goods.onDelete(session, JSON.parseObject("{'code':'C1'}")));
		assertNull(row("C1"));

		data(goods.onSave(session, JSON.parseObject("{'goods':[{'_flag':'I','code':'D1'},{'_flag':'D','code':'B1'}]}")));
		assertEquals(2, query("{}").size());
		assertNull(row("B1"));
	}

	@Test
	void updateHookAndTypedQueryOnStoredRows() {
		data(goods.onInsert(session, JSON.parseObject("{'code':'A1','name':'apple'}")));
		// This overload runs a raw Update and returns the matched count, 0 for the absent Z9,
		// leaving the one stored row untouched.
		assertEquals(0, goods.onUpdate(session, mongo, Query.query(Criteria.where("code").is("Z9")), Update.update("name", "x"), "goods"));
		assertEquals(1, mongo.count(new Query(), "goods"));
		Query all = new Query();
		all.fields().include("*");
		// dataQuery maps the stored row to RowMap for the given collection.
		assertEquals("apple", goods.dataQuery(session, all, "goods", RowMap.class).get(0).get("name"));
	}

	@Test
	void writesAreLoggedToMongo() {
		long id = ((JSONObject) data(goods.onInsert(session, JSON.parseObject("{'code':'A1','name':'apple'}")))).getLongValue("id");
		data(goods.onUpdate(session, JSON.parseObject("{'id':" + id + ",'code':'A1','name':'apple2'}")));
		data(goods.onDelete(session, JSON.parseObject("{'id':" + id + "}")));
		List<Document> logs = mongo.findAll(Document.class, "opLogList");
		// Three writes give three entries, read back in the order they were written.
		assertEquals(3, logs.size());
		assertEquals("Insert", logs.get(0).get("operType"));
		assertEquals("user one", logs.get(0).get("operator"));
		assertEquals("apple", JSON.parseObject(logs.get(0).getString("nContent")).getString("name"));
		assertEquals("Update", logs.get(1).get("operType"));
		assertEquals("apple", JSON.parseObject(logs.get(1).getString("oContent")).getString("name"));
		assertEquals("Delete", logs.get(2).get("operType"));
		// Delete logs the row as it stood before removal, with the updated name apple2, although
		// the request held only the id.
		assertEquals("apple2", JSON.parseObject(logs.get(2).getString("oContent")).getString("name"));
	}

	@Test
	void uniqueKeyRefusesDuplicates() {
		long id = ((JSONObject) data(goods.onInsert(session, JSON.parseObject("{'code':'A1'}")))).getLongValue("id");
		data(goods.onInsert(session, JSON.parseObject("{'code':'B1'}")));
		ServiceResponse dup = goods.onInsert(session, JSON.parseObject("{'code':'A1'}"));
		// A single duplicate returns 50008 with the plugin's message, while a duplicate in the
		// batch form returns 50000.
		assertEquals("50008", dup.getReturncode());
		assertEquals("插入前插件执行异常:编码A1已存在", dup.getData());
		assertEquals("50000", goods.onInsert(session, JSON.parseObject("{'goods':[{'code':'B1'}]}")).getReturncode());
		// the row itself is no duplicate; another tenant's code is none either
		data(goods.onUpdate(session, JSON.parseObject("{'id':" + id + ",'code':'A1','name':'x'}")));
		// a partial update gives no code: the key (code, entId) is not checked against the enterprise's other rows
		data(goods.onUpdate(session, JSON.parseObject("{'id':" + id + ",'name':'y'}")));
		assertEquals("y", row("A1").get("name"));
		// Changing A1's code to B1, which another row holds, is refused.
		assertEquals("50000", goods.onUpdate(session, JSON.parseObject("{'id':" + id + ",'code':'B1'}")).getReturncode());
		session.setEnt_id(8);
		// Under enterprise 8 the same code A1 is allowed, since entId is part of the key.
		data(goods.onInsert(session, JSON.parseObject("{'code':'A1'}")));
		assertEquals(3, mongo.count(new Query(), "goods"));
	}
}
