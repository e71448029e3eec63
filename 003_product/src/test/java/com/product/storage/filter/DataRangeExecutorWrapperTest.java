/*
 * Tests row-level range restriction end to end. setUp installs the test context in the static
 * SpringContext, gives the session a random range id and creates test_range with three rows. In
 * each test, restrict() lists a table column under a range type in Redis and the test stores the
 * session's allowed values. Queries then run through FMybatisTemplate, the analyze handlers or a
 * hand-built MyBatis-Plus factory, and the test checks which codes come back. cleanUp puts back
 * the previous context, deletes every Redis key built from rangeId and the refs counter, and drops
 * both tables.
 */
package com.product.storage.filter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.data.mongodb.core.query.Criteria.where;

import com.baomidou.mybatisplus.extension.plugins.MybatisPlusInterceptor;
import com.baomidou.mybatisplus.extension.spring.MybatisSqlSessionFactoryBean;
import com.calnotor.redis.BaseJedisConnectionFactory;
import com.product.component.AuthorityBaseServiceImpl;
import com.product.model.ServiceSession;
import com.product.storage.filter.component.DefaultAnalyzeRequestHandler;
import com.product.storage.template.FMybatisTemplate;
import com.product.storage.template.JdbcTestConfig;
import com.product.util.SpringContext;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadLocalRandom;
import java.util.stream.Collectors;

import javax.sql.DataSource;

import org.apache.ibatis.binding.MapperMethod;
import org.apache.ibatis.session.ExecutorType;
import org.apache.ibatis.session.SqlSessionFactory;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.support.GenericApplicationContext;
import org.springframework.context.support.PropertySourcesPlaceholderConfigurer;
import org.springframework.data.domain.Sort;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.data.redis.connection.RedisConnectionFactory;
import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.test.context.TestPropertySource;
import org.springframework.test.context.junit.jupiter.SpringJUnitConfig;

/**
 * Row-level data range: with calnotor.auth=true the post-processor installs DataRangeExecutorWrapper, which restricts
 * SELECTs on the tables listed in Redis (datarangetableref) to the session's range; the analyze handlers rewrite alike.
 */
@SpringJUnitConfig({ JdbcTestConfig.class, SqlSessionBeanFactoryPostProcessor.class, DataRangeExecutorWrapperTest.RedisBeans.class })
@TestPropertySource(properties = "calnotor.auth=true")
class DataRangeExecutorWrapperTest {

	// T holds the three seeded rows. ITEM is created only by the analyze test, as the second table
	// of a join.
	static final String T = "test_range", ITEM = "test_range_item";

	@Configuration
	static class RedisBeans {
		/** resolves the post-processor's ${...} as Spring Boot does */
		@Bean
		static PropertySourcesPlaceholderConfigurer placeholders() {
			return new PropertySourcesPlaceholderConfigurer();
		}

		@Bean("jedisConnectionFactory")
		BaseJedisConnectionFactory jedisConnectionFactory() {
			return new BaseJedisConnectionFactory();
		}

		@Bean
		StringRedisTemplate stringRedisTemplate(RedisConnectionFactory factory) {
			return new StringRedisTemplate(factory);
		}

		@Bean("authorityBaseServiceImpl")
		AuthorityBaseServiceImpl authorityBaseServiceImpl() {
			return new AuthorityBaseServiceImpl();
		}
	}

	@Autowired
	ApplicationContext context;
	@Autowired
	FMybatisTemplate template;
	@Autowired
	JdbcTemplate jdbc;
	@Autowired
	StringRedisTemplate redis;
	@Autowired
	SqlSessionBeanFactoryPostProcessor postProcessor;
	@Autowired
	DataSource datasource;

	// Random for each test instance, so every key built from it (shop ids, rule refs,
	// datarange*ref:<rangeId>) belongs to this run only.
	final long rangeId = ThreadLocalRandom.current().nextLong(1L << 40, 1L << 50);
	final ServiceSession session = new ServiceSession();
	// SpringContext is read through a static getter, so the context in force before the test is
	// kept here and put back in cleanUp.
	ApplicationContext previous;
	// Counts restrict() calls. It both numbers new rules and bounds the cleanup loop.
	int refs;

	@BeforeEach
	void setUp() {
		previous = SpringContext.getContext();
		// Installed before any query, because the range lookups in these tests go through whatever
		// context SpringContext holds.
		new SpringContext().setApplicationContext(context);
		session.setDataRangeId(rangeId);
		jdbc.execute("DROP TABLE IF EXISTS " + T);
		jdbc.execute("CREATE TABLE " + T + " (id INT PRIMARY KEY, code VARCHAR(10), shopId VARCHAR(30), orgId VARCHAR(10),"
				+ " catId VARCHAR(10), compId VARCHAR(10), shopCode VARCHAR(10))");
		// Shop ids embed rangeId. Rows 1 and 2 share o1/c1/b1 and row 3 differs in every column,
		// so each column can separate the rows.
		jdbc.execute("INSERT INTO " + T + " VALUES (1,'a','" + shop("1") + "','o1','c1','b1','S1'),(2,'b','" + shop("2")
				+ "','o1','c1','b1','S2'),(3,'c','" + shop("3") + "','o2','c2','b2','S3')");
	}

	@AfterEach
	void cleanUp() {
		new SpringContext().setApplicationContext(previous);
		// Visits every ref that restrict() handed out, removing it from the datarangetableref
		// sorted set and deleting its hash.
		for (int i = 0; i < refs; i++) {
			redis.opsForZSet().remove("datarangetableref", ref(i));
			redis.delete("datarangetableref:" + ref(i));
		}
		redis.delete(Arrays.asList("datarangeshopref:" + rangeId, "datarangeorgref:" + rangeId, "datarangecategoryref:" + rangeId,
				"datarangebusicompanyref:" + rangeId, "shop:" + shop("1"), "shop:" + shop("2"), "shop:" + shop("3")));
		jdbc.execute("DROP TABLE IF EXISTS " + T);
		jdbc.execute("DROP TABLE IF EXISTS " + ITEM);
	}

	String shop(String n) {
		return "testshop" + n + "-" + rangeId;
	}

	String ref(int i) {
		return "test-" + rangeId + "-" + i;
	}

	/** lists a table column under a data-range type in Redis */
	void restrict(String table, String type, String column) {
		// refs++ uses the current count before incrementing it, so the first rule is
		// test-<rangeId>-0, which the unreadable-rule test reaches as ref(0).
		String rid = ref(refs++);
		redis.opsForHash().put("datarangetableref:" + rid, "tableName", table);
		redis.opsForHash().put("datarangetableref:" + rid, "type", type);
		redis.opsForHash().put("datarangetableref:" + rid, "columnName", column);
		// Scored with the count after incrementing, so rules sit in the sorted set in the order
		// they were registered, starting at score 1.
		redis.opsForZSet().add("datarangetableref", rid, refs);
	}

	String codes(List<Map<String, Object>> rows) {
		// Joins the code column of each row in order, for example rows a and b give "ab".
		return rows.stream().map(r -> (String) r.get("code")).collect(Collectors.joining());
	}

	String codes(Query query) {
		// The session goes to the template before every query so the statement carries its range
		// id. Sorting by id makes the string order fixed.
		template.onSetContext(session);
		return codes(template.select(query.with(Sort.by("id")), T));
	}

	@Test
	void selectIsRestrictedToTheSessionsShops() {
		restrict(T, "1", "shopId");
		// Shop type "1" on shopId, with only shops 1 and 2 allowed, leaves rows a and b. The count
		// goes through the same restriction and gives 2.
		redis.opsForSet().add("datarangeshopref:" + rangeId, shop("1"), shop("2"));

		assertEquals("ab", codes(new Query()));
		assertEquals(2, template.count(new Query(), T, 0));
	}

	@Test
	void eachTypeRestrictsItsColumnToItsOwnRange() {
		// Four rules on four columns. o1, c1 and b1 each admit rows a and b. Type "5" admits the
		// shopCode of each allowed shop, read from its shop hash, here S1 and S3, so rows a and c.
		// All rules must hold, leaving only a.
		restrict(T, "2", "orgId");
		restrict(T, "3", "catId");
		restrict(T, "4", "compId");
		restrict(T, "5", "shopCode");
		redis.opsForSet().add("datarangeorgref:" + rangeId, "o1");
		redis.opsForSet().add("datarangecategoryref:" + rangeId, "c1");
		redis.opsForSet().add("datarangebusicompanyref:" + rangeId, "b1");
		redis.opsForSet().add("datarangeshopref:" + rangeId, shop("1"), shop("3"));
		redis.opsForHash().put("shop:" + shop("1"), "shopCode", "S1");
		redis.opsForHash().put("shop:" + shop("3"), "shopCode", "S3");

		assertEquals("a", codes(new Query()));
		// a WHERE that is a single IN list gets the range as well
		assertEquals("a", codes(new Query(where("code").in("a", "b", "c"))));
	}

	@Test
	void queriesOutsideTheRangeRulesAreLeftAlone() {
		restrict(T, "1", "shopId");
		// no range stored for the session
		assertEquals("abc", codes(new Query()));

		// A range is now stored, so the unfiltered results that follow come from the shape of the
		// parameter, not from an empty range.
		redis.opsForSet().add("datarangeshopref:" + rangeId, shop("1"));
		// a parameter without "servicesession"
		assertEquals("abc", codes(template.<Map<String, Object>>selectList(FMybatisTemplate.NS + ".select",
				Collections.singletonMap("sql", "SELECT * FROM " + T + " ORDER BY id"))));
		// named mapper parameters, none of them "servicesession"
		MapperMethod.ParamMap<Object> named = new MapperMethod.ParamMap<Object>();
		// A MyBatis named-parameter map holding only the sql entry.
		named.put("sql", "SELECT * FROM " + T + " ORDER BY id");
		assertEquals("abc", codes(template.<Map<String, Object>>selectList(FMybatisTemplate.NS + ".select", named)));
		// profile test
		GenericApplicationContext testProfile = new GenericApplicationContext();
		// A bare context with the "test" profile active. With it installed, the stored range is
		// not applied and all three rows return.
		testProfile.getEnvironment().setActiveProfiles("test");
		testProfile.refresh();
		new SpringContext().setApplicationContext(testProfile);
		assertEquals("abc", codes(new Query()));
	}

	@Test
	void analyzeHandlersRewriteAsTheWrapperDoes() {
		restrict(T, "1", "shopId");
		redis.opsForSet().add("datarangeshopref:" + rangeId, shop("2"), shop("3"));
		String sql = "SELECT r.code FROM " + T + " r WHERE r.id > ? ORDER BY r.id";

		// The handler and the wrapper must produce the same text. The rewritten SQL keeps its ?
		// placeholder, bound here to 0, and shops 2 and 3 leave b and c.
		String rewritten = new DefaultAnalyzeRequestHandler().onAnalyzeRequest(sql, session);
		assertEquals(new DataRangeExecutorWrapper().onMySQLAnalyzeRequest(sql, session), rewritten);
		assertEquals(Arrays.asList("b", "c"), jdbc.queryForList(rewritten, String.class, 0));

		// policy map: a join gets each table's rule, "@" is a raw condition on the table
		jdbc.execute("CREATE TABLE " + ITEM + " (rid INT, qty INT)");
		// rid points at test_range ids. qty > 3 holds for rid 1 and 3.
		jdbc.execute("INSERT INTO " + ITEM + " VALUES (1,5),(2,1),(3,9)");
		// orgId o1 admits ids 1 and 2, and "@.qty > 3" admits ITEM rows for ids 1 and 3. The join
		// needs both, so only code a remains.
		Map<String, Map<String, List<String>>> policy = Map.of(T, Map.of("orgId", Arrays.asList("o1")), ITEM,
				Map.of("@", Arrays.asList("@.qty > 3")));
		String join = "SELECT " + T + ".code FROM " + T + " JOIN " + ITEM + " ON " + T + ".id = " + ITEM + ".rid";
		assertEquals(Arrays.asList("a"), jdbc.queryForList(new DefaultAnalyzeRequestHandler().onAnalyzeRequest(join, policy), String.class));
		assertEquals(Arrays.asList("a"), jdbc.queryForList(new DataRangeExecutorWrapper().onMySQLAnalyzeRequest(join, policy), String.class));
	}

	@Test
	void aRangeRuleThatCannotBeReadStopsTheQuery() {
		restrict(T, "1", "shopId");
		redis.opsForSet().add("datarangeshopref:" + rangeId, shop("1"));
		// Removing the type field leaves the first rule unreadable. Both the template query and
		// the handler are expected to throw rather than return rows.
		redis.opsForHash().delete("datarangetableref:" + ref(0), "type");

		assertThrows(Exception.class, () -> codes(new Query()));
		assertThrows(Exception.class, () -> new DefaultAnalyzeRequestHandler().onAnalyzeRequest("SELECT * FROM " + T, session));
	}

	@Test
	void subqueriesWithoutFromAndQuotedTableNamesKeepTheRange() {
		restrict(T, "1", "shopId");
		redis.opsForSet().add("datarangeshopref:" + rangeId, shop("1"));
		// A backtick-quoted table name and a select-list subquery with no FROM. The range must
		// still reach the outer test_range.
		String sql = "SELECT code, (SELECT 1) one FROM `" + T + "`";
		Map<String, Map<String, List<String>>> policy = Map.of(T, Map.of("shopId", Arrays.asList(shop("1"))));

		for (String rewritten : Arrays.asList(new DataRangeExecutorWrapper().onMySQLAnalyzeRequest(sql, session),
				new DefaultAnalyzeRequestHandler().onAnalyzeRequest(sql, session), new DataRangeExecutorWrapper().onMySQLAnalyzeRequest(sql, policy),
				new DefaultAnalyzeRequestHandler().onAnalyzeRequest(sql, policy))) {
			// Each rewrite is run as a derived table. Whether the range comes from the session or
			// from the policy map, only row a must pass.
			assertEquals(Arrays.asList("a"), jdbc.queryForList("SELECT code FROM (" + rewritten + ") r", String.class));
		}
	}

	@Test
	void mybatisPlusFactoryGetsTheRangeBesideItsOwnPlugins() throws Exception {
		restrict(T, "1", "shopId");
		redis.opsForSet().add("datarangeshopref:" + rangeId, shop("3"));
		// A MyBatis-Plus factory bean carrying its own interceptor, configured by hand outside the
		// container.
		MybatisSqlSessionFactoryBean bean = new MybatisSqlSessionFactoryBean();
		bean.setDataSource(datasource);
		MybatisPlusInterceptor mp = new MybatisPlusInterceptor();
		bean.setPlugins(mp);

		// Calls the post-processor as the container would for a bean named sqlSessionFactory,
		// before the factory is built by getObject().
		postProcessor.postProcessBeforeInitialization(bean, "sqlSessionFactory");
		SqlSessionFactory factory = bean.getObject();
		FMybatisTemplate mpTemplate = new FMybatisTemplate(factory, ExecutorType.BATCH);
		mpTemplate.onSetContext(session);

		// With only shop 3 allowed, the built factory returns just c, and the check below shows
		// the MyBatis-Plus interceptor is still registered beside the range restriction.
		assertEquals("c", codes(mpTemplate.select(new Query(), T)));
		assertTrue(factory.getConfiguration().getInterceptors().contains(mp));
	}
}
