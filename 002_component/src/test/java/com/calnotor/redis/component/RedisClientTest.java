/*
 * Integration tests that drive RedisClient against a live Redis through a template built on
 * BaseJedisConnectionFactory. They check row writes, per-field index sets, expiry, registration in
 * the redis_table set, paging and Lua filters. Each test gets its own random table prefix, and the
 * after-each hook deletes every key under that prefix and unregisters it.
 */
package com.calnotor.redis.component;

import com.calnotor.redis.BaseJedisConnectionFactory;
import com.calnotor.redis.constant.RedisConstant.Sort;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.data.redis.core.StringRedisTemplate;


import static java.util.Arrays.asList;
import static org.junit.jupiter.api.Assertions.*;

/** RedisClient against the real Redis on localhost:6379; every key lives under a table name unique to the test. */
class RedisClientTest {

    static BaseJedisConnectionFactory factory;
    static StringRedisTemplate redis;
    static RedisClient client;
    /**
     * JUnit builds a new instance for each test method, so each test gets its own prefix and
     * cannot see another test's keys.
     */
    final String t = "test_" + UUID.randomUUID().toString().replace("-", "");
    final List<String> idx = asList("type", "city");

    @BeforeAll
    static void connect() {
        factory = new BaseJedisConnectionFactory();
        factory.afterPropertiesSet();
        redis = new StringRedisTemplate(factory);
        client = new RedisClient(redis);
    }

    @AfterAll
    static void close() {
        factory.destroy();
    }

    @AfterEach
    void cleanUp() {
        redis.delete(redis.keys(t + "*"));
        redis.opsForSet().remove("redis_table", t);
    }

    static Map<String, Object> row(String id, String type, Object age) {
        Map<String, Object> row = new HashMap<>();
        row.put("id", id);
        row.put("name", "n" + id);
        row.put("type", type);
        row.put("city", "sh");
        row.put("age", age);
        return row;
    }

    /** r1..rn, type a/b/a/..., age 10/20/30/... */
    void insert(int n) {
        for (int i = 1; i <= n; i++) {
            // A code of "0" means success. The last argument is the expiry, which is 0 here and
            // 100 in the TTL tests.
            assertEquals("0", client.onRowInsert(t, row("r" + i, i % 2 == 1 ? "a" : "b", 10 * i), "r" + i, idx, 0).get("code"));
        }
    }

    Long count(String query, String... others) {
        // The expected value is the number of ids present in every listed index set. After
        // insert(3), type:a holds r1 and r3 and city:sh holds all three rows, so type:a with
        // city:sh gives 2.
        return client.onCount(t, t + ":" + query, Arrays.stream(others).map(o -> t + ":" + o).collect(Collectors.toList()));
    }

    Map<String, String> get(String id) {
        return client.onQueryById(t, id);
    }

    List<String> page(int start, int count, Sort sort) {
        return client.onQueryPage(t, start, count, sort).stream().map(r -> r.get("id")).collect(Collectors.toList());
    }

    static List<String> sorted(List<String> ids) {
        return ids == null ? null : ids.stream().sorted().collect(Collectors.toList());
    }

    List<String> lua(String field, String op, Object arg) {
        // Wraps one condition in one-element lists and sorts the ids, because the tests compare
        // them as sets. A null result passes through for the unknown-operator case.
        return sorted(client.onQueryIdsByLua(t, asList(field), asList(op), asList(arg)));
    }

    @Test
    void tableJob() {
        insert(3);
        assertTrue(client.isTableExists(t));
        assertTrue(redis.opsForSet().isMember("redis_table", t));
        assertEquals("20", get("r2").get("age"));
        assertEquals(2L, count("type:a", "city:sh"));

        // Moving r2 from type b to type a must update the index sets, which raises the type:a plus
        // city:sh count from 2 to 3.
        assertEquals("0", client.onRowUpsert(t, row("r2", "a", 21), null, "r2", idx, 0).get("code"));
        assertEquals("21", get("r2").get("age"));
        assertEquals(3L, count("type:a", "city:sh"));

        assertEquals("0", client.onRowDelete(t, "r1", idx).get("code"));
        assertTrue(get("r1").isEmpty());
        assertEquals(asList("r2", "r3"),
                client.onQueryPageByCondition(Sort.asc, t, 0, 10, t + ":type:a", Collections.singletonList(t + ":city:sh")));
        assertEquals(asList("r2", "r3"), sorted(page(1, 10, Sort.asc)));
        // The parallel lists form one condition per field, and all conditions must hold. Only r3
        // is type a with an age above 25, because r1 is deleted and r2 is now 21.
        assertEquals(asList("r3"), client.onQueryIdsByLua(t, asList("type", "age"), asList("=", ">"), asList("a", 25)));
        assertEquals(2, client.onQueryByIdList(t, asList("r2", "r3")).size());
    }

    @Test
    void upsertAndDeleteKeepIndexSetsAndTtl() {
        Map<String, Object> insertOnly = new HashMap<>();
        insertOnly.put("name", "fresh");
        // The insertOnly map applies only when the row is new. Here name reads fresh, but after
        // the next upsert it is the row's own value, nr1.
        client.onRowUpsert(t, row("r1", "a", 10), insertOnly, "r1", idx, 100);
        assertEquals("fresh", get("r1").get("name"));
        assertEquals(1L, count("type:a"));
        for (String key : asList(t, t + ":r1", t + ":type:a", t + ":city:sh")) {
            assertTrue(redis.getExpire(key) > 0, key);
        }

        // Changing type from a to b must drop r1 from type:a and add it to type:b.
        client.onRowUpsert(t, row("r1", "b", 10), insertOnly, "r1", idx, 0);
        assertEquals("nr1", get("r1").get("name"));
        assertEquals(0L, count("type:a"));
        assertEquals(1L, count("type:b", "city:sh"));

        client.onRowDelete(t, "r1", idx);
        assertEquals(0L, count("type:b"));
        assertEquals(0L, count("city:sh"));
        assertFalse(client.isTableExists(t));
    }

    @Test
    void deletingOneRowKeepsTheTableRegistered() {
        insert(2);
        client.onRowDelete(t, "r1", idx);
        assertTrue(redis.opsForSet().isMember("redis_table", t));
        client.onRowDelete(t, "r2", idx);
        assertFalse(redis.opsForSet().isMember("redis_table", t));
    }

    @Test
    void upsertWithExpiryExpiresIndexSetsTheUpdateLeavesOut() {
        insert(1);
        // The update names only age, yet with an expiry of 100 the type:a and city:sh sets must
        // still get a TTL.
        client.onRowUpsert(t, new HashMap<>(Map.of("age", "11")), null, "r1", idx, 100);
        assertTrue(redis.getExpire(t + ":type:a") > 0);
        assertTrue(redis.getExpire(t + ":city:sh") > 0);
    }

    @Test
    void pagingBounds() {
        insert(5);
        // onQueryPage counts start from 1. Start 5 with count 2 yields only r5, and start 6 is
        // past the five rows.
        assertEquals(asList("r1", "r2"), page(1, 2, Sort.asc));
        assertEquals(asList("r5"), page(5, 2, Sort.asc));
        assertEquals(asList("r5", "r4"), page(1, 2, Sort.desc));
        assertTrue(page(6, 2, Sort.asc).isEmpty());

        String typeA = t + ":type:a";
        List<String> none = Collections.emptyList();
        // onQueryPageByCondition counts start from 0 over r1, r3 and r5. Start 1 with count 1 is
        // r3, count 0 returns all three, and start 3 is past the end.
        assertEquals(asList("r3"), client.onQueryPageByCondition(Sort.asc, t, 1, 1, typeA, none));
        assertEquals(asList("r5", "r3", "r1"), client.onQueryPageByCondition(Sort.desc, t, 0, 0, typeA, none));
        assertEquals(3, client.onQueryPageByCondition(Sort.nosort, t, 0, 10, typeA, none).size());
        assertTrue(client.onQueryPageByCondition(Sort.asc, t, 3, 10, typeA, none).isEmpty());
    }

    @Test
    void luaOperators() {
        insert(3);
        client.onRowUpsert(t, new HashMap<>(Map.of("note", "it's a \"q\\\" 北京\n")), null, "r2", null, 0);
        assertEquals(asList("r2"), lua("age", "=", 20));
        assertEquals(asList("r1", "r3"), lua("age", "!=", "20"));
        assertEquals(asList("r2", "r3"), lua("age", ">", 10));
        assertEquals(asList("r2", "r3"), lua("age", ">=", 20));
        assertEquals(asList("r1", "r2", "r3"), lua("age", "<", 100), "numbers compare as numbers");
        // The string "20.0" is compared by value, so <= 20.0 still includes r2.
        assertEquals(asList("r1", "r2"), lua("age", "<=", "20.0"));
        assertEquals(asList("r1", "r3"), lua("age", "in", asList(10, "30", 40)));
        assertEquals(asList("r2"), lua("name", "like", "r2"));
        // like finds the substring even with quotes, a backslash, non-ASCII text and a newline, so
        // the argument must reach the script intact.
        assertEquals(asList("r2"), lua("note", "like", "\"q\\\" 北京\n"));
        assertEquals(asList("r1", "r3"), lua("note", "=", ""));
        assertEquals(asList("r1"), lua("name", "<", "nr2"), "text compares as text");
        assertTrue(lua("age", ">", 30).isEmpty());
        // An unknown operator makes the query return null rather than an empty list.
        assertNull(lua("age", "~", 1));
    }

    @Test
    void rejectsEmptyKeyOrIndexField() {
        Map<String, String> noKey = client.onRowInsert(t, row("", "a", 1), "", idx, 0);
        Map<String, String> emptyIndex = client.onRowUpsert(t, row("r1", "a", 1), null, "r1", asList("type", ""), 0);
        Map<String, String> nullIndex = client.onRowDelete(t, "r1", asList("type", null));
        for (Map<String, String> result : asList(noKey, emptyIndex, nullIndex)) {
            assertEquals("-1", result.get("code"));
        }
        assertEquals("数据主键不能为空！", noKey.get("error"));
        assertTrue(emptyIndex.get("error").startsWith("索引字段中包含空"));
        assertTrue(redis.keys(t + "*").isEmpty());
    }
}
