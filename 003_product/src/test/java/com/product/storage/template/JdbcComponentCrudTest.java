/*
 * Drives ItemServiceImpl through a caller's entry points against a live database. Each outcome is
 * checked both in the ServiceResponse and by reading test_item directly through JdbcTemplate.
 * Every test starts from freshly built tables and a session for enterprise 7 and user u1.
 * Successful responses are unwrapped by data(), which fails the test unless the return code is 0;
 * other tests assert the error codes instead. One test serves a supplier endpoint from a local
 * HTTP server so that a remote lookup can be checked.
 */
package com.product.storage.template;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.product.annotation.ReferQuery;
import com.product.annotation.ReferService;
import com.product.model.ServiceResponse;
import com.product.model.ServiceSession;
import com.product.service.OperationFlag;
import com.product.util.SpringContext;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.test.context.junit.jupiter.SpringJUnitConfig;

/** Generic CRUD of a JDBC component on MariaDB, driven as a caller drives it. */
@SpringJUnitConfig(JdbcTestConfig.class)
class JdbcComponentCrudTest {

    @Autowired
    ItemServiceImpl items;
    @Autowired
    JdbcTemplate jdbc;
    ServiceSession session = new ServiceSession();

    @BeforeEach
    void tables() {
        // Dropping and recreating both tables gives each test an empty test_item and a test_type
        // holding T1 fruit and T2 veg for the typeName lookup.
        jdbc.execute("DROP TABLE IF EXISTS test_item");
        jdbc.execute("CREATE TABLE test_item (id BIGINT PRIMARY KEY, entId BIGINT, code VARCHAR(20), name VARCHAR(50), qty INT,"
                + " typeCode VARCHAR(20), creator VARCHAR(20), createDate DATETIME, editor VARCHAR(20), modifyDate DATETIME)");
        jdbc.execute("DROP TABLE IF EXISTS test_type");
        jdbc.execute("CREATE TABLE test_type (typeCode VARCHAR(20) PRIMARY KEY, typeName VARCHAR(50))");
        jdbc.execute("INSERT INTO test_type VALUES ('T1','fruit'),('T2','veg')");
        session.setEnt_id(7);
        session.setUser_code("u1");
        session.setUser_name("user one");
    }

    /**
     * Fails with the response data as message unless the return code is 0, then casts the data to
     * JSONObject; a batch response carries a JSONArray, so crudJob reads that one directly.
     */
    private JSONObject data(ServiceResponse r) {
        assertEquals("0", r.getReturncode(), String.valueOf(r.getData()));
        return (JSONObject) r.getData();
    }

    /**
     * queryForMap throws unless exactly one row has this code, so each call also asserts the row
     * exists once.
     */
    private Map<String, Object> row(String code) {
        return jdbc.queryForMap("SELECT * FROM test_item WHERE code = ?", code);
    }

    @Test
    @SuppressWarnings("unchecked")
    void crudJob() throws Exception {
        // The request has no id, yet the response returns one, and it matches the id stored for
        // A1.
        long a1 = data(items.onInsert(session, JSON.parseObject("{'code':'A1','name':'apple','qty':5,'typeCode':'T1'}"))).getLongValue("id");
        // Batch form: the rows sit under the table name, and the response data is an array with
        // one entry per row.
        ServiceResponse batch = items.onInsert(session, JSON.parseObject(
                "{'test_item':[{'code':'B1','name':'banana','qty':20,'typeCode':'T1'},{'code':'C1','name':'cabbage','qty':1,'typeCode':'T2'}]}"));
        assertEquals(2, ((JSONArray) batch.getData()).size());
        assertEquals(a1, row("A1").get("id"));
        assertEquals(7L, row("A1").get("entId"));
        assertEquals("u1", row("B1").get("creator"));
        assertNotNull(row("C1").get("createDate"));

        // qty over 1 and a name containing a leave apple (5) and banana (20), since cabbage has
        // qty 1. Descending by qty gives banana then apple, so page 2 of size 1 is A1, while
        // total_results stays 2.
        JSONObject page = data(items.onQuery(session, JSON.parseObject(
                "{'qty':{'$gt':1},'name':{'like':'a'},'order_field':'qty','order_direction':'desc','page_no':2,'page_size':1}")));
        assertEquals(2L, page.getLongValue("total_results"));
        List<Map<String, Object>> rows = (List<Map<String, Object>>) page.get("test_item");
        assertEquals(1, rows.size());
        assertEquals("A1", rows.get(0).get("code"));
        // $in picks A1 and C1 ordered by code, and fields limits each row to id and code.
        rows = (List<Map<String, Object>>) data(items.onQuery(session, JSON.parseObject(
                "{'code':{'$in':['A1','C1']},'fields':'id,code','order_field':'code'}"))).get("test_item");
        assertEquals("A1", rows.get(0).get("code"));
        assertEquals("C1", rows.get(1).get("code"));
        assertTrue(!rows.get(0).containsKey("name"));

        // A partial update by id changes only name: qty stays 5 and editor becomes the session
        // user.
        data(items.onUpdate(session, JSON.parseObject("{'id':" + a1 + ",'name':'apple2'}")));
        assertEquals("apple2", row("A1").get("name"));
        assertEquals(5, row("A1").get("qty"));
        assertEquals("u1", row("A1").get("editor"));
        // No row has id 999, yet afterwards D1 exists with that id, so this update creates the
        // row.
        data(items.onUpdate(session, JSON.parseObject("{'id':999,'entId':7,'code':'D1','qty':3}")));
        assertEquals(999L, row("D1").get("id"));

        data(items.onDelete(session, JSON.parseObject("{'code':'B1'}")));
        long e1 = data(items.onSave(session, JSON.parseObject("{'_flag':'I','code':'E1','qty':2}"))).getLongValue("id");
        long c1 = (Long) row("C1").get("id");
        // One batch updates E1 and deletes C1, each row choosing its action by _flag.
        items.onSave(session, JSON.parseObject("{'test_item':[{'_flag':'U','id':" + e1 + ",'qty':9},{'_flag':'D','id':" + c1 + "}]}"));
        assertEquals(9, row("E1").get("qty"));
        // B1 went by onDelete and C1 by the batch save, leaving A1, the D1 made by update, and E1.
        assertEquals(List.of("A1", "D1", "E1"), jdbc.queryForList("SELECT code FROM test_item ORDER BY code", String.class));
    }

    /** a caller's model that also takes its supplier's name from a remote service */
    @lombok.Data
    @ReferService(template = "{t4.supplier.url}", table = "supplier", query = "{'code':'$code'}", set = "{'supName':'name'}", operationFlags = { OperationFlag.afterQuery })
    public static class SuppliedItem {
        private String code;
        private String typeCode;
        @ReferQuery(table = "test_type", query = "{'typeCode':'$typeCode'}", set = "{'typeName':'typeName'}", operationFlags = { OperationFlag.afterQuery })
        private String typeName;
        // No column holds this; after a query it takes name from the supplier service's response.
        private String supName;
    }

    @Test
    void typedQueriesFillReferQueryAndReferServiceFields(@Autowired ApplicationContext context) throws Exception {
        // Port 0 takes a free port, and the handler answers every call with the same supplier,
        // Globex, whatever code is asked for.
        HttpServer supplier = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        supplier.createContext("/supplier", exchange -> {
            byte[] body = "{'returncode':'0','data':{'supplier':[{'name':'Globex'}]}}".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        supplier.start();
        // The ReferService template names this property, so it is set before the query for the
        // lookup to reach this server.
        System.setProperty("t4.supplier.url", "http://localhost:" + supplier.getAddress().getPort() + "/supplier");
        // SpringContext holds its context statically; this test installs its own, and the finally
        // block restores the previous one and stops the server even when an assertion fails.
        ApplicationContext previous = SpringContext.getContext();
        new SpringContext().setApplicationContext(context);
        try {
            data(items.onInsert(session, JSON.parseObject("{'code':'A1','typeCode':'T1'}")));
            // dataQuery maps the row onto SuppliedItem and runs both after-query lookups: typeName
            // from test_type and supName from the server.
            SuppliedItem row = items.dataQuery(session, JSON.parseObject("{'code':'A1'}"), SuppliedItem.class).get(0);
            assertEquals("fruit", row.getTypeName());
            assertEquals("Globex", row.getSupName());
        } finally {
            new SpringContext().setApplicationContext(previous);
            supplier.stop(0);
        }
    }

    @Test
    @SuppressWarnings("unchecked")
    void pluginsOfTheComponentActOnTheModel() {
        data(items.onInsert(session, JSON.parseObject("{'code':'A1','qty':5,'typeCode':'T1'}")));
        data(items.onInsert(session, JSON.parseObject("{'code':'C1','qty':1,'typeCode':'T2'}")));
        List<Map<String, Object>> rows = (List<Map<String, Object>>) data(items.onQuery(session,
                JSON.parseObject("{'order_field':'code'}"))).get("test_item");
        // Each queried row gets a typeName from test_type, although test_item has no such column.
        assertEquals("fruit", rows.get(0).get("typeName"));
        assertEquals("veg", rows.get(1).get("typeName"));

        // The same code in the same enterprise breaks the unique key: 50008, with {code} in the
        // message filled as A1.
        ServiceResponse duplicate = items.onInsert(session, JSON.parseObject("{'code':'A1','qty':1}"));
        assertEquals("50008", duplicate.getReturncode());
        assertTrue(String.valueOf(duplicate.getData()).contains("code A1 exists"), String.valueOf(duplicate.getData()));
        // a partial update gives no code: the key (code, entId) is not checked against the enterprise's other rows
        data(items.onUpdate(session, JSON.parseObject("{'id':" + row("A1").get("id") + ",'qty':2}")));
        ServiceResponse tooBig = items.onInsert(session, JSON.parseObject("{'code':'Z9','qty':500}"));
        assertEquals("50008", tooBig.getReturncode());
        assertTrue(String.valueOf(tooBig.getData()).contains("qty too big"), String.valueOf(tooBig.getData()));
        // Neither rejected insert left a row, so only A1 and C1 remain.
        assertEquals(2, jdbc.queryForObject("SELECT COUNT(*) FROM test_item", Integer.class));
    }

    @Test
    void rowsOfAnotherEnterpriseAreNotUpdatedOrDeleted() {
        // Written straight through JDBC for enterprise 8, while the session belongs to enterprise
        // 7.
        jdbc.execute("INSERT INTO test_item (id, entId, code, name) VALUES (50, 8, 'X1', 'other')");
        // Updating another enterprise's row throws, in batch and in single form.
        assertThrows(RuntimeException.class, () -> items.onUpdate(session, JSON.parseObject("{'test_item':[{'id':50,'name':'mine'}]}")));
        assertThrows(RuntimeException.class, () -> items.onUpdate(session, JSON.parseObject("{'id':50,'name':'mine'}")));
        // The batch delete neither throws nor removes X1; the single delete reports 10003.
        items.onDelete(session, JSON.parseObject("{'test_item':[{'code':'X1'}]}"));
        assertEquals("10003", items.onDelete(session, JSON.parseObject("{'code':'X1'}")).getReturncode());
        assertEquals("other", row("X1").get("name"));
    }

    @Test
    void importReportsARowThatFails() throws Exception {
        // A header line id,code,qty, then A1 with qty 5 and B1 with qty 500, which breaks the
        // limit of 100. The import reports 50000, yet A1 stays in the table.
        ServiceResponse r = items.onImportData(session, "{'type':'plain','startRow':1,'separator':',','content':'id,code,qty\\n1,A1,5\\n2,B1,500'}", null);
        assertEquals("50000", r.getReturncode());
        assertEquals(5, row("A1").get("qty"));
    }
}
