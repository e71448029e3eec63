/*
 * Exercises the Redis CRUD component end to end against a live Redis. Each test writes rows
 * through onInsert, reads them back through onQuery, and checks returned names and counts or the
 * raw hashes through StringRedisTemplate. All tests share one injected component and its
 * collection name, so cleanUp runs after every test and deletes that collection's row, cache and
 * registry entries. Without it, rows from one test would show up in the next. The insert and query
 * helpers assert returncode "0" themselves, so a failed call stops the test inside the helper.
 */
package com.product.component;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.calnotor.redis.component.RedisClient;
import com.product.model.ServiceResponse;
import com.product.model.ServiceSession;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.test.context.junit.jupiter.SpringJUnitConfig;

import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.read.ListAppender;

/** The Redis CRUD component driven through the framework's onQuery/onInsert/onUpdate/onDelete on the real Redis. */
@SpringJUnitConfig(RedisTestConfig.class)
class RedisCompomentServiceImplTest {

	@Autowired
	RedisItemService service;
	@Autowired
	StringRedisTemplate redis;

	/**
	 * Every call runs as ent_id 9 and user testuser; the upsert test expects exactly these values
	 * in a row it creates.
	 */
	final ServiceSession session = session(9);

	static ServiceSession session(long entId) {
		ServiceSession session = new ServiceSession();
		session.setEnt_id(entId);
		session.setUser_code("testuser");
		return session;
	}

	@AfterEach
	void cleanUp() {
		String coll = service.getCollectionName();
		// The pattern coll + "*" matches the row hashes keyed coll:id as well as any other key
		// sharing the collection prefix.
		redis.delete(redis.keys(coll + "*"));
		redis.delete(redis.keys("cache:" + coll + ":*"));
		// Also unregisters the collection name from the redis_table set, so the registry does not
		// collect one entry per test.
		redis.opsForSet().remove("redis_table", coll);
	}

	String insert(String name, String type, int age) {
		// Builds fastjson's lenient single-quoted JSON; for example, insert("apple","fruit",3)
		// sends {name:'apple',type:'fruit',age:3}.
		ServiceResponse response = service.onInsert(session, JSON.parseObject(String.format("{name:'%s',type:'%s',age:%d}", name, type, age)));
		assertEquals("0", response.getReturncode());
		// The new id is read as a string because tests splice it into JSON and into hash keys of
		// the form coll:id.
		return ((JSONObject) response.getData()).getString("id");
	}

	/**
	 * Takes the service as a parameter so the paging test can run the same checks on a second
	 * instance.
	 */
	JSONObject query(RedisItemService service, String params) {
		ServiceResponse response = service.onQuery(session, JSON.parseObject(params));
		assertEquals("0", response.getReturncode());
		return (JSONObject) response.getData();
	}

	Set<String> names(JSONObject data) {
		// Rows sit in data under the collection name. Collecting them into a TreeSet makes the
		// comparison ignore row order.
		List<Map<String, Object>> rows = (List<Map<String, Object>>) data.get(service.getCollectionName());
		return rows.stream().map(r -> (String) r.get("name")).collect(Collectors.toCollection(TreeSet::new));
	}

	@Test
	void rowsAreInsertedQueriedCountedUpdatedAndDeleted() {
		String id = insert("apple", "fruit", 3);
		insert("leek", "veg", 5);

		// Only apple has type fruit, so total_results is 1 even though two rows exist.
		JSONObject data = query(service, "{type:'fruit'}");
		assertEquals(1L, data.getLongValue("total_results"));
		assertEquals(Set.of("apple"), names(data));

		// The update sends only id and name, so type stays fruit and the same query now finds
		// pear.
		assertEquals("0", service.onUpdate(session, JSON.parseObject("{id:'" + id + "',name:'pear'}")).getReturncode());
		assertEquals(Set.of("pear"), names(query(service, "{type:'fruit'}")));

		assertEquals("0", service.onDelete(session, JSON.parseObject("{id:'" + id + "'}")).getReturncode());
		assertEquals(Set.of("leek"), names(query(service, "{}")));
		// After the delete, the row's own hash coll:id has no entries left.
		assertTrue(redis.opsForHash().entries(service.getCollectionName() + ":" + id).isEmpty());
	}

	@Test
	void rangeInAndNotEqualConditionsFilterRows() {
		insert("a", "x", 10);
		insert("b", "y", 20);
		insert("c", "z", 30);
		insert("d", "x", 40);

		// Ages are 10, 20, 30 and 40; $gte 20 with $lt 40 keeps 20 and 30, which are rows b and c.
		assertEquals(Set.of("b", "c"), names(query(service, "{age:{'$gte':20,'$lt':40}}")));
		assertEquals(Set.of("a", "b", "d"), names(query(service, "{type:['x','y']}")));
		// The 'in' value is a comma-separated string: x matches a and d, and w matches nothing.
		assertEquals(Set.of("a", "d"), names(query(service, "{type:{'in':'x,w'}}")));
		assertEquals(Set.of("b", "c"), names(query(service, "{type:{'$ne':'x'}}")));
		// Both conditions must hold: type x gives a and d, and age > 10 removes a, whose age is
		// exactly 10.
		assertEquals(Set.of("d"), names(query(service, "{type:'x',age:{'>':10}}")));
	}

	@Test
	void pagesSplitTheRowsWithAndWithoutConditions() {
		insert("a", "x", 1);
		insert("b", "x", 2);
		insert("c", "x", 3);
		// Built with new, outside the Spring context, over the same collection name, with
		// setContainEntId(false), so paging is checked with and without that setting.
		RedisItemService unconditioned = new RedisItemService(new RedisClient(redis), service.getCollectionName());
		unconditioned.setContainEntId(false);

		for (RedisItemService s : List.of(service, unconditioned)) {
			// Each condition ends with a comma so it joins the paging fields; the same string is
			// the assertion message that names the failing case.
			for (String condition : List.of("", "age:{'$gte':1},", "type:['x'],")) {
				JSONObject first = query(s, "{" + condition + "page_no:1,page_size:2}");
				JSONObject second = query(s, "{" + condition + "page_no:2,page_size:2}");
				assertEquals(3L, first.getLongValue("total_results"), condition);
				assertEquals(2, names(first).size(), condition);
				Set<String> all = new TreeSet<>(names(first));
				all.addAll(names(second));
				// total_results counts all three matches, not just the page. Page one holds two
				// rows, and the two pages together yield a, b and c, so no row is lost between
				// pages.
				assertEquals(Set.of("a", "b", "c"), all, condition);
			}
		}
	}

	@Test
	void updateAndDeleteLogTheRowAsItWas() {
		// The appender is attached to the recoder's logger before the insert, so entries 0, 1 and
		// 2 are the insert, update and delete logs.
		ListAppender<ILoggingEvent> appender = new ListAppender<>();
		appender.start();
		Logger recoder = (Logger) LoggerFactory.getLogger(ILogFileRecoderServiceImpl.class);
		recoder.addAppender(appender);
		String id = insert("apple", "fruit", 3);
		service.onUpdate(session, JSON.parseObject("{id:'" + id + "',name:'pear'}"));
		service.onDelete(session, JSON.parseObject("{id:'" + id + "'}"));
		// Detached so later tests do not keep appending to this list.
		recoder.detachAppender(appender);

		List<JSONObject> logs = appender.list.stream().map(ILoggingEvent::getFormattedMessage)
				.map(log -> JSON.parseObject(log.substring(log.indexOf('{')))).collect(Collectors.toList());
		assertEquals("Update", logs.get(1).getString("operType"));
		// oContent holds the row before the change: apple for the update, and pear for the delete,
		// since the update had renamed it.
		assertEquals("apple", logs.get(1).getJSONObject("oContent").getString("name"));
		assertEquals("Delete", logs.get(2).getString("operType"));
		assertEquals("pear", logs.get(2).getJSONObject("oContent").getString("name"));
	}

	@Test
	void upsertCreatesMissingRowsWithSetOnInsertAndKeepsIndexesOfExistingRows() {
		String id = insert("apple", "fruit", 3);
		String coll = service.getCollectionName();

		service.onUpdate(session, JSON.parseObject("{id:'" + id + "',name:'pear'}"));
		// No row 77 exists, so the update creates it, and setOnInsert in onBeforeUpdate adds
		// createdBy with the session user.
		service.onUpdate(session, JSON.parseObject("{id:'77',entId:9,name:'plum',type:'fruit'}"));

		assertEquals(Set.of("pear", "plum"), names(query(service, "{type:'fruit'}")));
		Map<Object, Object> created = redis.opsForHash().entries(coll + ":77");
		assertEquals("testuser", created.get("createdBy"));
		// Redis hash values are strings, so entId reads back as "9".
		assertEquals("9", created.get("entId"));
		// The row that already existed got no createdBy from its update, because setOnInsert
		// applies only when a row is created.
		assertEquals(null, redis.opsForHash().get(coll + ":" + id, "createdBy"));
	}
}
