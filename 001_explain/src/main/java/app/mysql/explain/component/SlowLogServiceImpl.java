/*
 * Table service for slowlog: the constructor hands the template, table name and key field to the
 * generic JDBC component base, and the pre-insert hook returns null for every insert.
 */
package app.mysql.explain.component;

import app.mysql.explain.model.Slowlog;

import com.product.component.JDBCCompomentServiceImpl;
import com.product.storage.template.FMybatisTemplate;

import org.bson.Document;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.data.mongodb.core.query.Update;

public class SlowLogServiceImpl extends JDBCCompomentServiceImpl<Slowlog> {

    public SlowLogServiceImpl(FMybatisTemplate mybatisTemplate, String collectionName, String keyfieldName) {
        super(mybatisTemplate, collectionName, keyfieldName);
    }

    protected Document onBeforeRowInsert(Query query, Update update) {

        return null;
    }
}
