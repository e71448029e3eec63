/*
 * Builds a context with MybatisPlusConfig, a data source from JdbcTestConfig, the session factory
 * that BaseConfiger builds, a JdbcTemplate and PlusGoodsServiceImpl. The mapper is picked up by
 * the scan. Each test recreates the table test_plus_goods and drops it afterwards. The tests drive
 * the service's insert, query, update, save, delete and batch calls with PlusGoods parsed from
 * JSON, then check the response data and the table itself through SQL.
 */
package com.product.mybatisplus;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.baomidou.mybatisplus.core.MybatisConfiguration;
import com.baomidou.mybatisplus.extension.plugins.MybatisPlusInterceptor;
import com.baomidou.mybatisplus.extension.spring.MybatisSqlSessionFactoryBean;
import com.product.config.BaseConfiger;
import com.product.model.ServiceResponse;
import com.product.mpdemo.PlusGoods;
import com.product.mpdemo.PlusGoodsServiceImpl;
import com.product.mybatisplus.config.MybatisPlusConfig;
import com.product.storage.template.JdbcTestConfig;

import java.util.List;
import java.util.stream.Collectors;

import javax.sql.DataSource;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.mybatis.spring.annotation.MapperScan;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.test.context.TestPropertySource;
import org.springframework.test.context.junit.jupiter.SpringJUnitConfig;

/** MybatisPlusServiceImpl on the factory of BaseConfiger's MyBatis-Plus branch (mybatis-plus.enable=true), on MariaDB. */
@SpringJUnitConfig(MybatisPlusServiceImplTest.Beans.class)
@TestPropertySource(properties = "mybatis-plus.enable=true")
class MybatisPlusServiceImplTest {

    @Configuration
    @Import(MybatisPlusConfig.class)
    @MapperScan("com.product.*.mapper")
    static class Beans {
        @Bean
        DataSource datasource() {
            return new JdbcTestConfig().datasource();
        }

        @Bean(name = "sqlSessionFactory")
        MybatisSqlSessionFactoryBean sqlSessionFactory(DataSource datasource, MybatisPlusInterceptor paginationInterceptor) {
            return new BaseConfiger().onMybatisSqlSessionFactoryBean(datasource, new MybatisConfiguration(), paginationInterceptor);
        }

        @Bean
        JdbcTemplate jdbcTemplate(DataSource datasource) {
            return new JdbcTemplate(datasource);
        }

        @Bean
        PlusGoodsServiceImpl plusGoodsService() {
            return new PlusGoodsServiceImpl();
        }
    }

    @Autowired
    PlusGoodsServiceImpl goods;
    @Autowired
    JdbcTemplate jdbc;

    @BeforeEach
    void table() {
        // Dropping first keeps a table left by an aborted run from making CREATE fail.
        drop();
        jdbc.execute("CREATE TABLE test_plus_goods (id BIGINT PRIMARY KEY, name VARCHAR(20), qty INT)");
    }

    @AfterEach
    void drop() {
        jdbc.execute("DROP TABLE IF EXISTS test_plus_goods");
    }

    private static PlusGoods vo(String json) {
        return JSON.parseObject(json, PlusGoods.class);
    }

    private long insert(String name, int qty) {
        ServiceResponse r = goods.onInsert(vo("{'name':'" + name + "','qty':" + qty + "}"));
        // The response data is shown as the failure message, so a refused insert shows its reason.
        assertEquals("0", r.getReturncode(), String.valueOf(r.getData()));
        // The table has no auto-increment, so the id returned here was assigned before the row was
        // written.
        return ((JSONObject) r.getData()).getLongValue("id");
    }

    @SuppressWarnings("unchecked")
    private List<String> names(ServiceResponse r) {
        // Query data holds the rows under the table name as key.
        return ((List<PlusGoods>) ((JSONObject) r.getData()).get("test_plus_goods")).stream().map(PlusGoods::getName).collect(Collectors.toList());
    }

    @Test
    void mybatisPlusCrudJob() {
        long a = insert("a", 1);
        insert("b", 2);
        long c = insert("c", 3);

        // Page 2 of size 2 with qty descending: page 1 holds c (3) and b (2), page 2 holds a (1),
        // and total_results still counts all three rows.
        ServiceResponse page = goods.onQuery(vo("{'page_no':2,'page_size':2,'order_field':'qty','order_direction':'desc'}"));
        assertEquals(List.of("a"), names(page));
        assertEquals(3L, ((JSONObject) page.getData()).getLongValue("total_results"));
        // A non-null field acts as an equality condition, so qty 2 finds only b.
        assertEquals(List.of("b"), names(goods.onQuery(vo("{'qty':2}"))));

        // The update sets a's qty to 5, the save with c's id renames c, and the save without id
        // inserts d and returns its new id, which is then deleted.
        goods.onUpdate(vo("{'id':" + a + ",'qty':5}"));
        goods.onSave(vo("{'id':" + c + ",'name':'c2'}"));
        long d = ((JSONObject) goods.onSave(vo("{'name':'d','qty':4}")).getData()).getLongValue("id");
        assertEquals("0", goods.onDelete(vo("{'id':" + d + "}")).getReturncode());
        PlusGoods e = vo("{'name':'e','qty':6}");
        // The batch insert gives e an id, so after qty 60 the batch save updates e in place and
        // inserts g.
        goods.onBatchInsert(List.of(e, vo("{'name':'f','qty':7}")));
        e.setQty(60);
        goods.onBatchSave(List.of(e, vo("{'name':'g','qty':8}")));
        assertEquals(List.of("a:5", "b:2", "c2:3", "e:60", "f:7", "g:8"),
                jdbc.queryForList("SELECT CONCAT(name, ':', qty) FROM test_plus_goods ORDER BY name", String.class));
    }

    @Test
    void orderColumnsAndKeysAreChecked() {
        insert("a", 2);
        insert("b", 1);
        // The order field matches the column regardless of case and sorts ascending: b (1) before
        // a (2); an unknown column still returns both rows.
        assertEquals(List.of("b", "a"), names(goods.onQuery(vo("{'order_field':'QTY'}"))));
        assertEquals(2, names(goods.onQuery(vo("{'order_field':'nosuch'}"))).size());

        // An update without id is refused with 10000 and a message naming id; a delete by name
        // alone is refused the same way.
        ServiceResponse noKey = goods.onUpdate(vo("{'qty':1}"));
        assertEquals("10000", noKey.getReturncode());
        assertTrue(String.valueOf(noKey.getData()).contains("id"), String.valueOf(noKey.getData()));
        assertEquals("10000", goods.onDelete(vo("{'name':'a'}")).getReturncode());
    }

    @Test
    void failuresAreReportedAndAPresetIdIsInserted() {
        // Empty batches fail, and id 404 matches no row, so both the update and the delete report
        // failure.
        assertEquals("10000", goods.onBatchInsert(List.of()).getReturncode());
        assertEquals("10000", goods.onBatchSave(List.of()).getReturncode());
        assertEquals("10000", goods.onUpdate(vo("{'id':404,'qty':1}")).getReturncode());
        assertEquals("10000", goods.onDelete(vo("{'id':404}")).getReturncode());
        // A save whose id is not in the table inserts the row with that id, and an empty
        // order_field still lists it.
        assertEquals("0", goods.onSave(vo("{'id':77,'name':'p','qty':1}")).getReturncode());
        assertEquals(List.of("p"), names(goods.onQuery(vo("{'order_field':''}"))));
    }
}
