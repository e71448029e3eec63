/*
 * Drives OrderServiceImpl, a header/detail service whose header component writes test_order and
 * whose detail component writes test_order_line. Lines point to their header through orderId. Both
 * tables are recreated before each test and dropped afterwards. The helpers lines() and lineId()
 * read test_order_line directly through JdbcTemplate to check what the service wrote. The tests
 * cover inserting a header with lines, reading it as a bean and as JSON, and a flagged save that
 * updates, inserts and deletes lines in one call. They also cover the single-component contract
 * served by the header, filling of blank link fields, and a detail delete that fails.
 */
package com.product.component.masterslave;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.product.component.MasterSlaveComponentService;
import com.product.model.ServiceResponse;
import com.product.model.ServiceSession;
import com.product.storage.template.FMybatisTemplate;
import com.product.storage.template.JdbcTestConfig;
import com.product.util.SpringContext;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.test.context.junit.jupiter.SpringJUnitConfig;

/** Header/detail (master/slave) service over two JDBC components on MariaDB, used through its interface. */
@SpringJUnitConfig({ JdbcTestConfig.class, MasterSlaveComponentServiceTest.Beans.class })
class MasterSlaveComponentServiceTest {

    @Configuration
    static class Beans {
        @Bean
        SpringContext springContext() {
            return new SpringContext();
        }

        @Bean
        OrderHeadServiceImpl orderHeadService(FMybatisTemplate storageOperation) {
            return new OrderHeadServiceImpl(storageOperation);
        }

        @Bean
        OrderLineServiceImpl orderLineService(FMybatisTemplate storageOperation) {
            return new OrderLineServiceImpl(storageOperation);
        }

        @Bean
        OrderServiceImpl orderService() {
            return new OrderServiceImpl();
        }
    }

    @Autowired
    OrderServiceImpl orders;
    @Autowired
    JdbcTemplate jdbc;
    // Shared session; ent_id 7 and user u1 are set before each test.
    ServiceSession session = new ServiceSession();

    @BeforeEach
    void tables() {
        drop();
        jdbc.execute("CREATE TABLE test_order (id BIGINT PRIMARY KEY, entId BIGINT, code VARCHAR(20), name VARCHAR(50))");
        // The orderId column carries each line's header id; one test renames it to make the detail
        // delete fail.
        jdbc.execute("CREATE TABLE test_order_line (id BIGINT PRIMARY KEY, entId BIGINT, orderId BIGINT, sku VARCHAR(20), qty INT)");
        session.setEnt_id(7);
        session.setUser_code("u1");
    }

    @AfterEach
    void drop() {
        jdbc.execute("DROP TABLE IF EXISTS test_order");
        jdbc.execute("DROP TABLE IF EXISTS test_order_line");
    }

    private String lines(long orderId) {
        // Joins "sku:qty" pairs in sku order into one string, for example "a:1,b:2", so whole line
        // sets compare as strings.
        return jdbc.queryForList("SELECT CONCAT(sku, ':', qty) FROM test_order_line WHERE orderId = ? ORDER BY sku", String.class, orderId)
                .stream().collect(Collectors.joining(","));
    }

    private long lineId(String sku) {
        // Looks lines up by sku alone, which works because each test uses each sku at most once.
        return jdbc.queryForObject("SELECT id FROM test_order_line WHERE sku = ?", Long.class, sku);
    }

    @Test
    void headerAndDetailJob() throws Exception {
        ServiceResponse inserted = orders.insert(session, JSON.parseObject("{'code':'O1','name':'first','lines':[{'sku':'a','qty':1},{'sku':'b','qty':2}]}"));
        // The data is passed as the assertion message so a failed insert prints its payload.
        assertEquals("0", inserted.getReturncode(), String.valueOf(inserted.getData()));
        long id = ((JSONObject) inserted.getData()).getLongValue("id");
        assertEquals("a:1,b:2", lines(id));

        MasterSlaveComponentService service = orders;
        // viewWithBean returns the header with its lines list filled from test_order_line.
        OrderHead head = service.viewWithBean(session, JSON.parseObject("{'id':" + id + "}"));
        assertEquals("first", head.getName());
        assertEquals(List.of("a", "b"), head.getLines().stream().map(OrderLine::getSku).sorted().collect(Collectors.toList()));
        JSONObject view = (JSONObject) service.view(session, JSON.parseObject("{'id':" + id + "}")).getData();
        // The JSON view nests the header under its table name, with the lines array inside it.
        assertEquals(2, view.getJSONObject("test_order").getJSONArray("lines").size());

        service.onSave(session, JSON.parseObject("{'_flag':'U','id':" + id + ",'name':'renamed','lines':[{'_flag':'U','id':" + lineId("a")
                + ",'qty':5},{'_flag':'I','sku':'c','qty':3},{'_flag':'D','id':" + lineId("b") + "}]}"));
        assertEquals("renamed", jdbc.queryForObject("SELECT name FROM test_order WHERE id = ?", String.class, id));
        assertEquals("a:5,c:3", lines(id));

        assertEquals("0", service.onDelete(session, JSON.parseObject("{'id':" + id + "}")).getReturncode());
        // Both tables are counted together; 0 shows that deleting the header also removed its
        // lines.
        assertEquals(0, jdbc.queryForObject("SELECT (SELECT COUNT(*) FROM test_order) + (SELECT COUNT(*) FROM test_order_line)", Integer.class));
    }

    @Test
    void componentContractActsOnTheHeaderComponent() throws Exception {
        MasterSlaveComponentService service = orders;
        // Collection and key field names come from the header component.
        assertEquals("test_order", service.getCollectionName());
        assertEquals("id", service.getKeyfieldName());
        long id = ((JSONObject) service.onInsert(session, JSON.parseObject("{'code':'O2','name':'second'}")).getData()).getLongValue("id");
        service.onUpdate(session, JSON.parseObject("{'id':" + id + ",'name':'changed'}"));
        // Takes a Mongo-style Query even though the storage is JDBC; the criterion matches on
        // code.
        OrderHead head = service.dataQueryFirst(session, new Query(Criteria.where("code").is("O2")));
        assertEquals("changed", head.getName());
        // The explicit <OrderHead> is the type argument of the generic dataQuery method.
        assertEquals(1, orders.<OrderHead>dataQuery(session, JSON.parseObject("{'code':'O2'}")).size());
        assertEquals(1L, ((JSONObject) service.onQuery(session, JSON.parseObject("{'code':'O2'}")).getData()).getLongValue("total_results"));
        // No match gives null rather than an exception.
        assertNull(service.dataQueryFirst(session, new Query(Criteria.where("code").is("none"))));
    }

    @Test
    void blankLinkFieldsOfDetailRowsAreFilledFromTheHeader() throws Exception {
        // orderId is sent as '' on insert and as null on save; both lines still end up under the
        // header, so blank link values are filled from it.
        long id = ((JSONObject) orders.insert(session, JSON.parseObject("{'code':'O3','lines':[{'sku':'a','qty':1,'orderId':''}]}")).getData()).getLongValue("id");
        orders.onSave(session, JSON.parseObject("{'_flag':'U','id':" + id + ",'name':'n','lines':[{'_flag':'I','sku':'b','qty':2,'orderId':null}]}"));
        assertEquals("a:1,b:2", lines(id));
    }

    @Test
    void aFailedDetailDeleteKeepsTheHeader() throws Exception {
        long id = ((JSONObject) orders.insert(session, JSON.parseObject("{'code':'O4','lines':[{'sku':'a','qty':1}]}")).getData()).getLongValue("id");
        // Renaming orderId makes the detail delete fail. The header count of 1 afterwards shows
        // the header row survives the exception.
        jdbc.execute("ALTER TABLE test_order_line RENAME COLUMN orderId TO headId");
        assertThrows(RuntimeException.class, () -> orders.onDelete(session, JSON.parseObject("{'id':" + id + "}")));
        assertEquals(1, jdbc.queryForObject("SELECT COUNT(*) FROM test_order", Integer.class));
    }
}
