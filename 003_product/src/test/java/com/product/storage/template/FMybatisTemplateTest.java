/*
 * Drives FMybatisTemplate with Spring Data MongoDB Query, Criteria and Update objects against a
 * MariaDB table and judges the SQL it builds by the rows that come back. table() recreates
 * test_rule before each test with four rows that cover a NULL name, a NULL qty, varied names and a
 * single non-null date. codes() reads the code column in id order, so each expectation is a short
 * string such as "ab". Write tests check the counts the template returns and read results back
 * through JdbcTemplate.
 */
package com.product.storage.template;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.data.mongodb.core.query.Criteria.where;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.product.model.RowMap;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.dao.DuplicateKeyException;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Sort;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.data.mongodb.core.query.Update;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.test.context.junit.jupiter.SpringJUnitConfig;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.support.TransactionTemplate;

/** Query/Update documents turned into SQL by FMybatisTemplate, checked by the rows they reach on MariaDB. */
@SpringJUnitConfig(JdbcTestConfig.class)
class FMybatisTemplateTest {

    static final String T = "test_rule";

    @Autowired
    FMybatisTemplate template;
    @Autowired
    JdbcTemplate jdbc;
    @Autowired
    PlatformTransactionManager transactionManager;

    /**
     * Typed row target holding only id, code and createDate. Its getters and setters map those
     * columns both when reading and when inserting a bean.
     */
    public static class Rule {
        private Long id;
        private String code;
        private Date createDate;
        public Long getId() { return id; }
        public void setId(Long id) { this.id = id; }
        public String getCode() { return code; }
        public void setCode(String code) { this.code = code; }
        public Date getCreateDate() { return createDate; }
        public void setCreateDate(Date createDate) { this.createDate = createDate; }
    }

    @BeforeEach
    void table() {
        jdbc.execute("DROP TABLE IF EXISTS " + T);
        jdbc.execute("CREATE TABLE " + T + " (id BIGINT PRIMARY KEY, code VARCHAR(20), name VARCHAR(50), qty INT, createDate DATETIME)");
        // Rows: a(Apple, 5, a date), b(banana, 20), c(NULL name, 1), d(Avocado, NULL qty).
        jdbc.execute("INSERT INTO " + T + " VALUES (1,'a','Apple',5,'2024-01-02 03:04:05'),(2,'b','banana',20,NULL),"
                + "(3,'c',NULL,1,NULL),(4,'d','Avocado',NULL,NULL)");
    }

    /** the codes of the rows a query reaches, in id order */
    private String codes(Query query) {
        // Sorting by id fixes the order, so a result reads as a string such as "abd".
        return template.select(query.with(Sort.by("id")), T).stream().map(r -> (String) r.get("code")).collect(Collectors.joining());
    }

    private String codes(Criteria criteria) {
        return codes(new Query(criteria));
    }

    @Test
    void equalityComparisonAndNulls() {
        // is(null) becomes a NULL test, giving c. ne("Apple") still returns NULL-named c, which
        // plain SQL <> would drop. gt(1).lte(20) keeps qty 5 and 20, giving ab, and d's NULL qty
        // matches no comparison.
        assertEquals("a", codes(where("qty").is(5)));
        assertEquals("c", codes(where("name").is(null)));
        assertEquals("bcd", codes(where("name").ne("Apple")));
        assertEquals("abd", codes(where("name").ne(null)));
        assertEquals("ab", codes(where("qty").gt(1).lte(20)));
        assertEquals("ab", codes(where("qty").gte(5)));
        assertEquals("c", codes(where("qty").lt(5)));
        assertEquals("b", codes(new Criteria().and("code").is("b").and("qty").is(20)));
        assertEquals("abcd", codes(new Query()));
    }

    @Test
    void inNinAndExists() {
        assertEquals("ac", codes(where("code").in("a", "c")));
        // An empty in list matches nothing and an empty nin matches everything. A null inside
        // in/nin adds or removes the NULL-named c. The single JSONArray argument is spread into
        // its elements a and b.
        assertEquals("", codes(where("code").in(Collections.emptyList())));
        assertEquals("ac", codes(where("name").in("Apple", null)));
        assertEquals("ab", codes(where("code").in(new Object[] { JSONArray.parseArray("['a','b']") })));
        assertEquals("bcd", codes(where("name").nin("Apple")));
        assertEquals("bd", codes(where("name").nin("Apple", null)));
        assertEquals("abcd", codes(where("code").nin(Collections.emptyList())));
        // exists(true/false) test for non-NULL and NULL qty: abc against d.
        assertEquals("abc", codes(where("qty").exists(true)));
        assertEquals("d", codes(where("qty").exists(false)));
    }

    @Test
    void regexNotAndOr() {
        // Negations, unlike ne, skip NULLs: not().regex("an") gives a and d but not c, and
        // not().gt(5) gives a and c but not d. andOperator on qty > 1 and < 10 leaves a, and an
        // operator with no SQL form, size, throws.
        assertEquals("b", codes(where("name").regex("an")));
        assertEquals("ad", codes(where("name").regex("^a", "i")));
        assertEquals("ad", codes(where("name").not().regex("an")));
        assertEquals("ac", codes(where("qty").not().gt(5)));
        assertEquals("cd", codes(new Criteria().orOperator(where("qty").is(1), where("code").is("d"))));
        assertEquals("a", codes(new Criteria().andOperator(where("qty").gt(1), where("qty").lt(10))));
        assertEquals("bc", codes(where("code").ne("a").andOperator(where("qty").gte(1))));
        assertThrows(UnsupportedOperationException.class, () -> codes(where("code").size(1)));
    }

    @Test
    void projectionSortPagingAndRowTypes() {
        Query all = new Query();
        // "*" selects every column, so the row map has all five.
        all.fields().include("*");
        assertEquals(5, template.selectOne(all, T).size());
        Query some = new Query(where("code").is("a"));
        some.fields().include("code").include("qty");
        // Only the included columns come back, so the row equals {code:a, qty:5} exactly.
        assertEquals(JSON.parseObject("{'code':'a','qty':5}"), new JSONObject(template.selectOne(some, T, 1)));

        // qty descending puts b(20), a(5), c(1) first, and MariaDB sorts NULL lowest, so d's NULL
        // qty comes last.
        assertEquals("bacd", template.select(new Query().with(Sort.by(Sort.Order.desc("qty"), Sort.Order.asc("code"))), T)
                .stream().map(r -> (String) r.get("code")).collect(Collectors.joining()));
        // Page index 1 of size 2 skips two rows, giving c and d.
        assertEquals("cd", codes(new Query().with(PageRequest.of(1, 2))));
        assertEquals("bcd", codes(new Query().skip(1)));
        // qty >= 1 matches a, b and c, and page 1 of size 1 picks b. The query keeps limit 1, yet
        // count ignores paging and reports 3.
        Query paged = new Query(where("qty").gte(1)).with(PageRequest.of(1, 1, Sort.by("id")));
        assertEquals("b", template.selectOne(paged, Map.class, T, 0).get("code"));
        assertEquals(1, paged.getLimit());
        assertEquals(3, template.count(paged, T, 0));

        Query first = new Query(where("id").is(1));
        // Date(124, 0, 2, 3, 4, 5) is 1900+124 = 2024, month 0 = January, the 2nd at 03:04:05,
        // matching row 1's stored value.
        assertEquals(new Date(124, 0, 2, 3, 4, 5), template.selectOne(first, Rule.class, T, 0).getCreateDate());
        assertTrue(template.select(first, RowMap.class, T, 0).get(0) instanceof RowMap);
        // No row with id 9, so selectOne gives null rather than throwing.
        assertNull(template.selectOne(new Query(where("id").is(9)), T));
    }

    @Test
    void writesReturnRealCounts() {
        // A null document inserts nothing and reports 0.
        assertEquals(0, template.insert((org.bson.Document) null, T, 0));
        // The test expects one row despite the $x key, and the null qty is stored as NULL.
        assertEquals(1, template.insert(JSON.parseObject("{'id':5,'code':'e','$x':1,'qty':null}"), T, 0));
        Rule bean = new Rule();
        bean.setId(6L);
        bean.setCode("f");
        // Month 5 is June, so 2024-06-01 must survive the bean insert and the typed read back.
        bean.setCreateDate(new Date(124, 5, 1));
        assertEquals(1, template.insert(bean, T, 0));
        assertEquals(new Date(124, 5, 1), template.selectOne(new Query(where("id").is(6)), Rule.class, T, 0).getCreateDate());
        template.insert(Arrays.asList(JSON.parseObject("{'id':7,'code':'g'}"), JSON.parseObject("{'id':8,'code':'h','qty':2}")), T);
        assertEquals("abcdefgh", codes(new Query()));
        // Id 1 already exists, so the primary key violation surfaces as Spring's
        // DuplicateKeyException.
        assertThrows(DuplicateKeyException.class, () -> template.insert(JSON.parseObject("{'id':1}"), T, 0));

        // qty between 1 and 10 exclusive matches a(5) and h(2). Each gets name N and qty + 1,
        // giving [6, 3] in id order.
        assertEquals(2, template.update(new Query(where("qty").gt(1).lt(10)), new Update().set("name", "N").inc("qty", 1), T, 0));
        assertEquals("[6, 3]", jdbc.queryForList("SELECT qty FROM " + T + " WHERE name = 'N' ORDER BY id", Integer.class).toString());
        assertEquals(0, template.update(new Query(where("code").is("zz")), new Update().set("name", "N"), T, 0));
        // An update with only setOnInsert fields changes no rows.
        assertEquals(0, template.update(new Query(), new Update().setOnInsert("name", "N"), T, 0));
        assertEquals(1, template.update(new Query(where("code").is("a")), new Update().unset("qty").set("createDate", null), T, 0));
        // unset left qty NULL and inc 4 yields 4, so the increment starts NULL from 0.
        assertEquals(1, template.update(new Query(where("code").is("a")), new Update().inc("qty", 4), T, 0));
        // createDate was set to NULL and is missing from the map, so NULL columns are left out of
        // returned rows.
        assertEquals("{id=1, code=a, name=N, qty=4}", template.selectOne(new Query(where("code").is("a")), T).toString());

        // No row has id 9, so the update becomes an insert carrying both code i and the
        // setOnInsert qty 7.
        assertEquals(1, template.updateOrInsert(new Query(where("id").is(9)), new Update().set("code", "i").setOnInsert("qty", 7), T));
        assertEquals(7, jdbc.queryForObject("SELECT qty FROM " + T + " WHERE id = 9 AND code = 'i'", Integer.class));
        // a matching row and only $setOnInsert fields: nothing is inserted
        assertEquals(1, template.updateOrInsert(new Query(where("id").is(9)), new Update().setOnInsert("qty", 8), T));
        assertEquals(7, jdbc.queryForObject("SELECT qty FROM " + T + " WHERE id = 9", Integer.class));

        TransactionTemplate tx = new TransactionTemplate(transactionManager);
        // Deletes a and b inside a transaction, so the count is checked after commit. The table
        // then holds a to h plus i, nine rows, minus two: 7.
        int deleted = tx.execute(s -> template.delete(new Query(where("code").in("a", "b")), T, 0));
        assertEquals(2, deleted);
        assertEquals(0, template.delete(new Query(where("code").is("a")), T, 0));
        assertEquals(7L, template.count(new Query(), T, 0));
    }
}
