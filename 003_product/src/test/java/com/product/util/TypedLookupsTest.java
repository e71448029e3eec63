package com.product.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.product.component.masterslave.OrderLine;
import com.product.component.masterslave.OrderLineServiceImpl;
import com.product.exception.NotDataRuntimeException;
import com.product.model.BeanConstant;
import com.product.model.ServiceSession;
import com.product.storage.template.FMybatisTemplate;
import com.product.storage.template.JdbcTestConfig;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.data.domain.Sort;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.test.context.junit.jupiter.SpringJUnitConfig;

/** ServiceComUtil and ComponentUtil typed lookups over a JDBC component on MariaDB. */
@SpringJUnitConfig({ JdbcTestConfig.class, TypedLookupsTest.Beans.class })
class TypedLookupsTest {

    @Configuration
    static class Beans {
        @Bean
        OrderLineServiceImpl orderLineService(FMybatisTemplate storageOperation) {
            return new OrderLineServiceImpl(storageOperation);
        }
    }

    @Autowired
    OrderLineServiceImpl lines;
    @Autowired
    JdbcTemplate jdbc;
    ServiceSession session = new ServiceSession();

    @BeforeEach
    void table() {
        drop();
        jdbc.execute("CREATE TABLE test_order_line (id BIGINT PRIMARY KEY, entId BIGINT, orderId BIGINT, sku VARCHAR(20), qty INT)");
        session.setEnt_id(7);
    }

    @AfterEach
    void drop() {
        jdbc.execute("DROP TABLE IF EXISTS test_order_line");
    }

    private static OrderLine line(long id, long entId, long orderId, String sku, int qty) {
        OrderLine line = new OrderLine();
        line.setId(id);
        line.setEntId(entId);
        line.setOrderId(orderId);
        line.setSku(sku);
        line.setQty(qty);
        return line;
    }

    private static List<String> skus(List<OrderLine> list) {
        return list.stream().map(OrderLine::getSku).collect(Collectors.toList());
    }

    @Test
    void typedLookupsJob() {
        ServiceComUtil.insert(lines, session, line(1, 7, 10, "a", 1));
        ServiceComUtil.insert(lines, session, List.of(line(2, 7, 10, "b", 2), line(3, 7, 11, "c", 3)));
        ComponentUtil.insert(lines, session, line(4, 7, 10, "d", 4), 0);

        assertEquals("b", ServiceComUtil.getById(lines, session, "2").getSku());
        assertEquals(3, ServiceComUtil.getT(lines, session, JSON.parseObject("{'sku':'c'}")).getQty());
        assertEquals("d", ServiceComUtil.getFirst(lines, session, Sort.by(Sort.Direction.DESC, "qty"), JSON.parseObject("{'orderId':10}")).getSku());
        assertEquals(List.of("a", "c"), skus(ServiceComUtil.listT(lines, session, Sort.by("sku"), JSON.parseObject("{'sku':['a','c']}"))));
        assertEquals(3, ServiceComUtil.count(lines, session, JSON.parseObject("{'orderId':10}")));

        assertEquals("d", ComponentUtil.getById(lines, session, "4", 0).getSku());
        assertEquals("a", ComponentUtil.getT(lines, session, JSON.parseObject("{'qty':1}"), 0).getSku());
        assertEquals("a", ComponentUtil.getFirst(lines, session, Sort.by("qty"), JSON.parseObject("{'orderId':10}"), 0).getSku());
        assertEquals(List.of("c", "d"), skus(ComponentUtil.listT(lines, session, Sort.by("sku"), JSON.parseObject("{'qty':[3,4]}"), 0)));
        assertEquals(4, ComponentUtil.count(lines, session, new JSONObject(), 0));

        ServiceComUtil.update(lines, session, line(1, 7, 10, "a", 9));
        ComponentUtil.update(lines, session, List.of(line(2, 7, 12, "b", 8)));
        assertEquals(List.of(9, 8), jdbc.queryForList("SELECT qty FROM test_order_line WHERE id IN (1,2) ORDER BY id", Integer.class));
        assertEquals(12L, jdbc.queryForObject("SELECT orderId FROM test_order_line WHERE id = 2", Long.class));

        JSONObject page = JSON.parseObject("{'page_no':3,'page_size':10}");
        ServiceComUtil.parsePage(page);
        assertEquals(20, page.getIntValue("limit"));
        assertEquals(10, page.getIntValue("offset"));
        JSONObject none = new JSONObject();
        ComponentUtil.parsePage(none);
        assertEquals(0, none.getIntValue("limit"));
        assertEquals(BeanConstant.QueryPage.DEFAULT_PAGESIZE, none.getIntValue("offset"));
    }

    @Test
    void lookupsKeepToTheSessionsTenantUnlessTold() {
        ComponentUtil.insert(lines, session, line(1, 8, 10, "other", 1), 0);

        assertNull(ServiceComUtil.getById(lines, session, "1"));
        assertEquals("other", ServiceComUtil.getById(lines, session, "1", false).getSku());
        assertEquals(0, ServiceComUtil.count(lines, session, new JSONObject()));
        assertEquals(1, ComponentUtil.listT(lines, session, null, new JSONObject(), false, 0).size());
        assertNull(ComponentUtil.getT(lines, session, JSON.parseObject("{'sku':'other'}"), 0));
        assertThrows(NotDataRuntimeException.class, () -> ServiceComUtil.getT(lines, session, JSON.parseObject("{'sku':'other'}")));
    }
}
