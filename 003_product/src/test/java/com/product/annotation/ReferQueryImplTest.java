/*
 * Each test wires ReferQueryImpl to a mocked FMybatisTemplate by overriding getTemplate and runs
 * onAction for afterQuery with a null session. It then checks that the referenced table's name
 * column lands in the given rows in place. The first test stacks two @ReferQuery annotations on
 * one field and passes a List of RowMap. The second passes a JSONArray and checks that a literal
 * condition reaches the Query sent to the template.
 */
package com.product.annotation;

import static com.product.service.OperationFlag.afterQuery;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.argThat;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.product.model.RowMap;
import com.product.storage.template.FMybatisTemplate;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.data.mongodb.core.query.Query;

/** ReferQueryImpl fills the rows of a query result from other tables, also for repeated @ReferQuery. */
class ReferQueryImplTest {

    static class RuleBean {
        private Long type_id;
        private Long group_id;
        /**
         * Each annotation names its own table, and its set maps a row column to the referenced
         * name column. group_name is not a field but is still filled, so the set key decides the
         * target, not the annotated field.
         */
        @ReferQuery(table = "rule_type", query = "{'id':'$type_id'}", set = "{'type_name':'name'}", operationFlags = {afterQuery})
        @ReferQuery(table = "rule_group", query = "{'id':'$group_id'}", set = "{'group_name':'name'}", operationFlags = {afterQuery})
        private String type_name;
    }

    static class StateBean {
        private Long type_id;
        /**
         * The query puts a literal state "on" beside the $type_id entry.
         */
        @ReferQuery(table = "rule_type", query = "{'id':'$type_id','state':'on'}", set = "{'type_name':'name'}", operationFlags = {afterQuery})
        private String type_name;
    }

    static Map<String, Object> row(Object id, String name) {
        Map<String, Object> row = new HashMap<>();
        row.put("id", id);
        row.put("name", name);
        return row;
    }

    @Test
    void repeatedReferQueryFillsEveryRowOfTheList() throws Exception {
        FMybatisTemplate template = mock(FMybatisTemplate.class);
        // Stubs match on the table name and the int 1; any other call gets Mockito's empty list,
        // so a lookup on the wrong table would leave the column unset.
        when(template.select(any(Query.class), eq("rule_type"), eq(1))).thenReturn(Collections.singletonList(row(1L, "慢查询")));
        when(template.select(any(Query.class), eq("rule_group"), eq(1))).thenReturn(Collections.singletonList(row(7L, "默认组")));
        ReferQueryImpl<FMybatisTemplate> plugin = new ReferQueryImpl<FMybatisTemplate>() {
            @Override
            protected FMybatisTemplate getTemplate() {
                return template;
            }
        };
        RowMap first = new RowMap();
        first.put("type_id", 1L);
        first.put("group_id", 7L);
        // The plugin writes into the RowMap objects it is given, so the asserts read first
        // directly.
        List<RowMap> rows = new ArrayList<>(Collections.singletonList(first));

        plugin.onAction(null, rows, afterQuery, RuleBean.class);

        assertEquals("慢查询", first.get("type_name"));
        assertEquals("默认组", first.get("group_name"));
    }

    @Test
    void jsonArrayRowsAreFilledUnderAConstantCondition() throws Exception {
        FMybatisTemplate template = mock(FMybatisTemplate.class);
        Map<String, Object> found = row(1L, "慢查询");
        found.put("state", "on");
        // argThat matches only a Query whose document holds state "on", so the filled name below
        // shows the literal condition was sent.
        when(template.select(argThat(q -> "on".equals(q.getQueryObject().get("state"))), eq("rule_type"), eq(1)))
                .thenReturn(Collections.singletonList(found));
        ReferQueryImpl<FMybatisTemplate> plugin = new ReferQueryImpl<FMybatisTemplate>() {
            @Override
            protected FMybatisTemplate getTemplate() {
                return template;
            }
        };
        JSONArray rows = JSON.parseArray("[{'type_id':1}]");

        plugin.onAction(null, rows, afterQuery, StateBean.class);

        assertEquals("慢查询", rows.getJSONObject(0).get("type_name"));
    }
}
