package com.product.util;

import static org.junit.jupiter.api.Assertions.assertSame;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.product.component.JDBCCompomentServiceImpl;
import com.product.component.TestRow;
import com.product.model.ServiceSession;
import com.product.storage.template.FMybatisTemplate;

import org.bson.Document;
import org.junit.jupiter.api.Test;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.data.mongodb.core.query.Update;

class ComponentUtilTest {

	@Test
	void getByIdReadsRowsAsTheComponentsBeanClass() {
		FMybatisTemplate template = mock(FMybatisTemplate.class);
		TestRow row = new TestRow();
		when(template.selectOne(any(Query.class), eq(TestRow.class), eq("testrow"), eq(0))).thenReturn(row);
		JDBCCompomentServiceImpl<TestRow> service = new JDBCCompomentServiceImpl<TestRow>(template, "testrow", "id") {
			@Override
			protected Document onBeforeRowInsert(Query query, Update update) {
				return null;
			}
		};

		assertSame(row, ComponentUtil.getById(service, new ServiceSession(), "5", false, 0));
	}
}
