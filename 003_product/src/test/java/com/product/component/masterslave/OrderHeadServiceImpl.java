/*
 * JDBC component for test_order with key field id, built on the injected FMybatisTemplate. Its
 * row-insert hook uses the base class's default row insert unchanged.
 */
package com.product.component.masterslave;

import com.product.component.JDBCCompomentServiceImpl;
import com.product.storage.template.FMybatisTemplate;

import org.bson.Document;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.data.mongodb.core.query.Update;

public class OrderHeadServiceImpl extends JDBCCompomentServiceImpl<OrderHead> {

    public OrderHeadServiceImpl(FMybatisTemplate mybatisTemplate) {
        super(mybatisTemplate, "test_order", "id");
    }

    @Override
    protected Document onBeforeRowInsert(Query query, Update update) {
        return onDefaultRowInsert(query, update);
    }
}
