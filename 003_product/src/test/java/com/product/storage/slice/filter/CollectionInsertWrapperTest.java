/*
 * Tests slice rewriting through FMybatisTemplate on a real table. setUp registers test_slice with
 * slice column splitcode in the static SliceBase.COLLECTION_MAP and maps a random shop code to
 * split code P1. It then sets that shop on the session handed to the template. Seeded row 1
 * carries P2, so it lies outside the slice. Tests write and read through the template, then
 * inspect raw rows through JdbcTemplate to see what was stamped. cleanUp removes both map entries
 * and pushes a session without a shop, since the maps are static and the template is shared.
 */
package com.product.storage.slice.filter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.springframework.data.mongodb.core.query.Criteria.where;

import com.product.model.ServiceSession;
import com.product.storage.template.FMybatisTemplate;
import com.product.storage.template.JdbcTestConfig;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Sort;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.data.mongodb.core.query.Update;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.test.context.junit.jupiter.SpringJUnitConfig;

/**
 * Slice rewriting: CollectionInsertWrapper (a CollectionSliceWrapper), registered as a plugin in mybatis-config.xml, stamps
 * the slice column on INSERTs and filters SELECT/UPDATE/DELETE by the split code of the session's shop, for the tables in
 * SliceBase.
 */
@SpringJUnitConfig(JdbcTestConfig.class)
class CollectionInsertWrapperTest {

	static final String T = "test_slice";
	@Autowired
	FMybatisTemplate template;
	@Autowired
	JdbcTemplate jdbc;

	/**
	 * Random, so this entry in the static organisation map never meets a real or concurrent shop
	 * code.
	 */
	final String org = "testorg" + UUID.randomUUID().toString().replace("-", "");
	final ServiceSession session = new ServiceSession();

	@BeforeEach
	void setUp() {
		jdbc.execute("DROP TABLE IF EXISTS " + T);
		jdbc.execute("CREATE TABLE " + T + " (id INT PRIMARY KEY, name VARCHAR(10), splitcode VARCHAR(10), qty INT)");
		jdbc.execute("INSERT INTO " + T + " VALUES (1,'x','P2',0)");
		SliceBase.COLLECTION_MAP.put(T, "splitcode");
		SliceBase.ORGANIZATION_MAP.put(org, "P1");
		session.setShop_code(org);
		// The template must hold the session before any statement, or nothing marks the shop whose
		// split code is applied.
		template.onSetContext(session);
	}

	@AfterEach
	void cleanUp() {
		SliceBase.COLLECTION_MAP.remove(T);
		SliceBase.ORGANIZATION_MAP.remove(org);
		session.setShop_code(null);
		// Leaves the shared template with no shop, so a later test in the same context does not
		// run inside this slice.
		template.onSetContext(session);
		jdbc.execute("DROP TABLE IF EXISTS " + T);
	}

	Map<String, Object> row(Object... pairs) {
		// Pairs are read as key, value, so an odd count runs past the array. LinkedHashMap keeps
		// the given column order.
		Map<String, Object> row = new LinkedHashMap<String, Object>();
		for (int i = 0; i < pairs.length; i += 2) {
			row.put((String) pairs[i], pairs[i + 1]);
		}
		return row;
	}

	String stored() {
		// Read through JdbcTemplate, so no slice filter applies. CONCAT_WS skips NULLs, so a row
		// with no split code shows as "2:y:3".
		return jdbc.queryForList("SELECT CONCAT_WS(':', id, name, splitcode, qty) FROM " + T + " ORDER BY id", String.class)
				.stream().collect(Collectors.joining(" "));
	}

	List<Object> ids() {
		// Read through the template, so the slice filter applies.
		return template.select(new Query().with(Sort.by("id")), T).stream().map(r -> r.get("id")).collect(Collectors.toList());
	}

	@Test
	void statementsOfTheShopAreStampedAndFilteredWithItsSplitCode() {
		// Row 2 is given no splitcode and is stored with P1. From then on select, count, update
		// and delete see only row 2, though the qty >= 0 condition matches row 1 as well.
		assertEquals(1, template.insert(row("id", 2, "name", "y", "qty", 3), T, 0));
		assertEquals("1:x:P2:0 2:y:P1:3", stored());

		assertEquals(List.of(2), ids());
		assertEquals(1, template.count(new Query(), T, 0));
		assertEquals(1, template.update(new Query(where("qty").gte(0)), new Update().set("qty", 9), T, 0));
		assertEquals(1, template.delete(new Query(where("qty").gte(0)), T, 0));
		assertEquals("1:x:P2:0", stored());
	}

	@Test
	void aSliceColumnGivenInTheRowIsReplacedAndTheOtherValuesStayInPlace() {
		// The ZZ given for the slice column is replaced by P1, and name and qty keep their values.
		assertEquals(1, template.insert(row("id", 2, "splitcode", "ZZ", "name", "y", "qty", 3), T, 0));

		assertEquals("1:x:P2:0 2:y:P1:3", stored());
	}

	@Test
	void insertsWithoutColumnListOrFedByASelectKeepColumnsAndValuesMatched() {
		// The test expects the column-less insert to keep the P9 it names. The select-fed insert,
		// which copies row 1 as id 3, gets P1.
		template.insert(FMybatisTemplate.NS + ".insert", Map.of("sql", "INSERT INTO " + T + " VALUES (2,'y','P9',3)"));
		template.insert(FMybatisTemplate.NS + ".insert", Map.of("sql", "INSERT INTO " + T + " (id, name, qty) SELECT id + 2, name, qty FROM " + T + " WHERE id = 1"));

		assertEquals("1:x:P2:0 2:y:P9:3 3:x:P1:0", stored());
	}

	@Test
	void shopsWithoutSplitCodeAndOtherTablesAreLeftAlone() {
		// This shop code has no split code, so the insert stores no splitcode and the select sees
		// both rows.
		session.setShop_code("test-no-split");
		template.onSetContext(session);
		template.insert(row("id", 2, "name", "y", "qty", 3), T, 0);
		assertEquals("1:x:P2:0 2:y:3", stored());
		assertEquals(List.of(1, 2), ids());

		session.setShop_code(org);
		template.onSetContext(session);
		// With the table dropped from the collection map, the shop's P1 is neither stamped on row
		// 3 nor used to filter the select.
		SliceBase.COLLECTION_MAP.remove(T);
		template.insert(row("id", 3, "name", "z", "qty", 4), T, 0);
		assertEquals(List.of(1, 2, 3), ids());
		assertEquals("1:x:P2:0 2:y:3 3:z:4", stored());
	}
}
