/*
 * Binds the generic JDBC component to table test_item with key column id, over the MyBatis
 * template it is given.
 */
package com.product.storage.template;

import com.product.component.JDBCCompomentServiceImpl;

import org.bson.Document;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.data.mongodb.core.query.Update;

/** A JDBC component over table test_item, as a caller writes one. */
public class ItemServiceImpl extends JDBCCompomentServiceImpl<Item> {

    public ItemServiceImpl(FMybatisTemplate mybatisTemplate) {
        super(mybatisTemplate, "test_item", "id");
    }

    @Override
    protected Document onBeforeRowInsert(Query query, Update update) {
        // Leaves each row insert to the component's default handling.
        return onDefaultRowInsert(query, update);
    }
}
