/*
 * Checks UniqueKeyImpl against a mocked FMybatisTemplate. A count above zero is refused with the
 * annotation's message filled from the row, and the count query excludes the row's own primary
 * key. A zero count lets the write through, and Delete or an update without key fields never
 * reaches the template.
 */
package com.product.annotation;

import static com.product.service.OperationFlag.Insert;
import static com.product.service.OperationFlag.Update;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyInt;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.verifyNoInteractions;
import static org.mockito.Mockito.when;

import com.alibaba.fastjson.JSONObject;
import com.product.model.ServiceSession;
import com.product.service.OperationFlag;
import com.product.storage.template.FMybatisTemplate;

import org.bson.Document;
import org.junit.jupiter.api.Test;
import org.mockito.ArgumentCaptor;
import org.springframework.data.mongodb.core.query.Query;

/** The JDBC unique-key plugin: the lookup it sends to the template and its refusal. */
class UniqueKeyImplTest {

    /**
     * The {code} in the message takes the row's code, so a row with code c1 is refused with
     * "数据库编号c1已存在".
     */
    @UniqueKey(table = "datasource", keys = {"code"}, primaryKey = "id", message = "数据库编号{code}已存在", operationFlags = {Insert, Update})
    static class SourceBean {
    }

    final FMybatisTemplate template = mock(FMybatisTemplate.class);
    /**
     * JUnit 5 creates a fresh instance per test method, so each test gets its own mock and verify
     * counts only that test's calls.
     */
    final UniqueKeyImpl<FMybatisTemplate> plugin = new UniqueKeyImpl<FMybatisTemplate>() {
        @Override
        protected FMybatisTemplate getTemplate() {
            return template;
        }
    };

    @Test
    void duplicateKeyIsRefusedExcludingTheRowItself() throws Exception {
        JSONObject row = JSONObject.parseObject("{'id':5,'code':'c1'}");
        // A count of 1 means another row already holds the key, so the Update is refused.
        when(template.count(any(Query.class), eq("datasource"), anyInt())).thenReturn(1L);
        assertEquals("数据库编号c1已存在",
                assertThrows(Exception.class, () -> plugin.onAction(new ServiceSession(), row, Update, SourceBean.class)).getMessage());

        ArgumentCaptor<Query> query = ArgumentCaptor.forClass(Query.class);
        verify(template).count(query.capture(), eq("datasource"), anyInt());
        // For row {id:5, code:c1} on Update the filter is id $ne 5 and code c1, so the row does
        // not collide with itself.
        assertEquals(new Document("id", new Document("$ne", 5)).append("code", "c1"), query.getValue().getQueryObject());

        when(template.count(any(Query.class), eq("datasource"), anyInt())).thenReturn(0L);
        plugin.onAction(new ServiceSession(), row, Insert, SourceBean.class);
    }

    @Test
    void otherOperationsAndUpdatesWithoutKeysAreNotChecked() throws Exception {
        plugin.onAction(new ServiceSession(), JSONObject.parseObject("{'code':'c1'}"), OperationFlag.Delete, SourceBean.class);
        // An Update without code skips the lookup, and verifyNoInteractions shows that neither
        // call touched the template.
        plugin.onAction(new ServiceSession(), JSONObject.parseObject("{'id':5,'name':'n'}"), Update, SourceBean.class);
        verifyNoInteractions(template);
    }
}
