/*
 * Exercises SimpleMongodbDao<Stock> against the in-memory MongoDB configured through
 * MongodbConfig, with database "dao" and collection "stock" keyed by "code". Before each test the
 * collection is emptied and refilled with S1 (A,x,1), S2 (A,y,2) and S3 (B,x,3). The tests walk
 * through lookups, updates, removals and paging by primary key and by the shop_sku index. They
 * also check that updates naming an unknown field fail, that MongoJson queries AND their criteria,
 * and that a transaction starts only when the client sees more than one server.
 */
package com.product.dao;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.alibaba.fastjson.JSON;
import com.mongodb.MongoClientException;
import com.mongodb.client.ClientSession;
import com.mongodb.client.MongoClient;
import com.mongodb.connection.ClusterConnectionMode;
import com.mongodb.connection.ClusterDescription;
import com.mongodb.connection.ClusterType;
import com.product.config.InMemoryMongo;
import com.product.config.MongodbConfig;
import com.product.dao.AbstractMongodbDao.MPage;
import com.product.dao.AbstractMongodbDao.MongoJson;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.runner.ApplicationContextRunner;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;
import org.springframework.data.domain.Sort;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;
import org.springframework.test.context.junit.jupiter.SpringJUnitConfig;

/** Typed Mongo DAO (SimpleMongodbDao over AbstractMongodbTransactionDao / AbstractMongodbDao), declared as a caller declares it. */
@SpringJUnitConfig(SimpleMongodbDaoTest.Config.class)
class SimpleMongodbDaoTest {

	@Configuration
	@Import(MongodbConfig.class)
	static class Config {
		@Bean
		SimpleMongodbDao<Stock> stockDao() {
			// Arguments are the entity class, the key field and the collection name.
			return new SimpleMongodbDao<>(Stock.class, "code", "stock");
		}
	}

	@DynamicPropertySource
	static void mongo(DynamicPropertyRegistry registry) {
		// Points MongodbConfig at the shared in-memory server before the context starts.
		InMemoryMongo.properties(registry, "dao");
	}

	@Autowired
	SimpleMongodbDao<Stock> dao;

	/**
	 * Lot has no compound index and gets its own collection "lot" in updatesReportFailures.
	 */
	@Data
	@NoArgsConstructor
	@AllArgsConstructor
	public static class Lot {
		private static final long serialVersionUID = 1L;
		private String code;
		private Integer qty;
	}

	@BeforeEach
	void clean() {
		dao.removeAll();
		dao.saveBatch(Arrays.asList(new Stock("S1", "A", "x", 1), new Stock("S2", "A", "y", 2), new Stock("S3", "B", "x", 3)));
	}

	private List<String> codes(List<Stock> stocks) {
		return stocks.stream().map(Stock::getCode).collect(Collectors.toList());
	}

	@Test
	void daoJob() throws Exception {
		assertEquals(3, dao.findByPrimaryKey("S3").getQty());
		Stock s1 = new Stock("S1", "Z", "x", 10);
		// With the field list "qty" only qty is written: the stored shop stays "A" although the
		// argument says "Z", and the argument object itself is returned.
		assertSame(s1, dao.updateByPrimaryKey(s1, "qty"));
		assertEquals("A", dao.findByPrimaryKey("S1").getShop());
		assertEquals(10, dao.findByPrimaryKey("S1").getQty());
		// Matches on the index fields shop=B and sku=x, which is S3 only, and writes qty 30 to it.
		dao.updateByCompoundIndex(new Stock(null, "B", "x", 30), "shop_sku", "qty");
		assertEquals("S3", dao.findByCompoundIndexName(new Stock(null, "B", "x", null), "shop_sku").getCode());
		assertEquals(30, dao.findByPrimaryKey("S3").getQty());
		dao.save(new Stock("S4", "A", "y", 4));
		// After S4 is saved, two rows have shop A and sku y (S2 and S4), and the batch update
		// returns that count, 2.
		assertEquals(2, dao.updateBatchByCompoundIndex(new Stock(null, "A", "y", 7), "shop_sku", "qty"));
		assertEquals(Arrays.asList("S2", "S4"), codes(dao.findListByCompoundIndexName(new Stock(null, "A", "y", null), "shop_sku")));

		// Page 2 of size 3 over four rows sorted by code: total 4, ceil(4/3) = 2 pages, and the
		// second page holds only S4.
		MPage<Stock> page = dao.queryTPage(new Query().with(Sort.by("code")), 2, 3);
		assertEquals(4, page.getTotal());
		assertEquals(2, page.getTotalPage());
		assertEquals(Arrays.asList("S4"), codes(page.getContent()));

		// Removing S1 deletes one row, and removing by A/y deletes S2 and S4, which leaves S3
		// alone.
		assertEquals(1, dao.removeByPrimaryKey("S1"));
		assertEquals(2, dao.removeByCompoundIndex(new Stock(null, "A", "y", null), "shop_sku"));
		assertNull(dao.findByPrimaryKey("S2"));
		assertEquals(Arrays.asList("S3"), codes(dao.queryCustom(new Query())));
	}

	@Test
	void updatesReportFailures() {
		SimpleMongodbDao<Lot> lots = new SimpleMongodbDao<>(Lot.class, "code", "lot");
		// This DAO is not a bean, so it borrows the injected client and template by hand.
		lots.mongoClient = dao.getMongoClient();
		lots.mongoTemplate = dao.getMongoTemplate();
		lots.save(new Lot("L1", 1));
		// Called without field names, the update still returns the row and stores qty 5.
		assertNotNull(lots.updateByPrimaryKey(new Lot("L1", 5)));
		assertEquals(5, lots.findByPrimaryKey("L1").getQty());
		// an unknown update field fails the batch, also inside a transaction
		List<Stock> rows = Arrays.asList(new Stock("S1", "A", "x", 8));
		// "size" is no field of Stock, and both the primary-key and the compound-index batch forms
		// throw for it.
		assertThrows(IllegalStateException.class, () -> dao.updateBatchByPrimaryKey(rows, "size"));
		assertThrows(IllegalStateException.class, () -> dao.updateBatchByCompoundIndex(rows, "shop_sku", "size"));
		SimpleMongodbDao<Stock> multi = new SimpleMongodbDao<>(Stock.class, "code", "stock");
		multi.mongoClient = mock(MongoClient.class);
		multi.mongoTemplate = dao.getMongoTemplate();
		// The mock reports connection mode MULTIPLE and hands out a mocked session, which steers
		// the batch onto the session path without a real replica set.
		when(multi.mongoClient.getClusterDescription()).thenReturn(new ClusterDescription(ClusterConnectionMode.MULTIPLE, ClusterType.UNKNOWN, Collections.emptyList()));
		when(multi.mongoClient.startSession()).thenReturn(mock(ClientSession.class));
		assertThrows(IllegalStateException.class, () -> multi.updateBatchByPrimaryKey(rows, "size"));
	}

	@Test
	void jsonQueryAndsEveryKey() {
		// With S4 in shop C the collection holds four rows: qty 1 to 4.
		dao.save(new Stock("S4", "C", "x", 4));
		// qty in [2,30) drops S1, shop != B drops S3, and sku != z keeps the rest, so S2 and S4
		// match; qty descending puts S4 first; page 1 of size 2 holds both.
		MongoJson json = JSON.parseObject("{'pageIndex':1,'pageSize':2,'values':["
				+ "{'key':'qty','criteria':{'$gte':2,'$lt':30},'sortDesc':'DESC'},"
				+ "{'key':'shop','criteria':{'$ne':'B'}},"
				+ "{'key':'sku','criteria':{'$ne':'z'}}]}", MongoJson.class);
		MPage<Stock> page = dao.queryCustomTPage(json);
		assertEquals(2, page.getTotal());
		assertEquals(Arrays.asList("S4", "S2"), codes(page.getContent()));
		// $is y leaves only S2, since S4 has sku x, while $in x,y brings S4 back.
		json.getValues().get(2).getCriteria().clear();
		json.getValues().get(2).getCriteria().put("$is", "y");
		assertEquals(Arrays.asList("S2"), codes(dao.queryCustom(json)));
		json.getValues().get(2).getCriteria().clear();
		json.getValues().get(2).getCriteria().put("$in", Arrays.asList("x", "y"));
		assertEquals(Arrays.asList("S4", "S2"), codes(dao.queryCustom(json)));
	}

	@Test
	void transactionOnlyBeyondASingleServer() {
		// one server: the callback runs on the plain template, without a session
		assertSame(dao.getMongoTemplate(), dao.mongodbTransactional((session, template) -> session == null ? template : null));
		// several hosts (here: discovery instead of a direct connection): a session and a transaction are started,
		// which the in-memory server refuses, so nothing is written
		new ApplicationContextRunner().withUserConfiguration(Config.class)
				.withPropertyValues("mongodb.enabled=true", "spring.data.mongodb.database=dao",
						"spring.data.mongodb.uri=mongodb://localhost:" + InMemoryMongo.port() + "/?directConnection=false")
				.run(context -> {
					@SuppressWarnings("unchecked")
					SimpleMongodbDao<Stock> multi = context.getBean(SimpleMongodbDao.class);
					// The failed save leaves the count at the three rows from clean, so nothing
					// from S9 reached the collection.
					assertThrows(MongoClientException.class, () -> multi.save(new Stock("S9", "A", "x", 9)));
					assertEquals(3, context.getBean(MongoTemplate.class).count(new Query(), "stock"));
				});
	}
}
