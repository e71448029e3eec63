/*
 * Runs a JDBC component subclass over a throwaway test_note table on MariaDB. The table is
 * recreated before each test and dropped after it, and the session's ent_id is set to 7 each time.
 * One test drives insert, update, query and delete, then checks the table is empty. The other
 * holds the component's static WRITE_LOCK on the test thread to show that a query on another
 * thread waits for it. It then forces a duplicate-key insert to show a failed write does not leave
 * the lock held.
 */
package com.product.component;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.product.model.ServiceResponse;
import com.product.model.ServiceSession;
import com.product.storage.template.FMybatisTemplate;
import com.product.storage.template.JdbcTestConfig;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.bson.Document;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.data.mongodb.core.query.Update;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.test.context.junit.jupiter.SpringJUnitConfig;

/** A read/write-locked JDBC component on MariaDB, as a caller subclasses it. */
@SpringJUnitConfig({ JdbcTestConfig.class, RwSyncJDBCCompomentServiceImplTest.Beans.class })
class RwSyncJDBCCompomentServiceImplTest {

    // Plain bean whose fields match the test_note columns id, entId and text.
    public static class Note {
        private Long id;
        private Long entId;
        private String text;

        public Long getId() { return id; }
        public void setId(Long id) { this.id = id; }
        public Long getEntId() { return entId; }
        public void setEntId(Long entId) { this.entId = entId; }
        public String getText() { return text; }
        public void setText(String text) { this.text = text; }
    }

    public static class NoteServiceImpl extends RwSyncJDBCCompomentServiceImpl<Note> {
        public NoteServiceImpl(FMybatisTemplate mybatisTemplate) {
            super(mybatisTemplate, "test_note", "id");
        }

        @Override
        protected Document onBeforeRowInsert(Query query, Update update) {
            // Uses the base class's default row insert; the CRUD test relies on the insert
            // returning the row id in its data.
            return onDefaultRowInsert(query, update);
        }
    }

    @Configuration
    static class Beans {
        @Bean
        NoteServiceImpl noteService(FMybatisTemplate storageOperation) {
            return new NoteServiceImpl(storageOperation);
        }
    }

    @Autowired
    NoteServiceImpl notes;
    @Autowired
    JdbcTemplate jdbc;
    ServiceSession session = new ServiceSession();

    @BeforeEach
    void table() {
        // Dropping first means a table left behind by an aborted run cannot make CREATE TABLE
        // fail.
        drop();
        jdbc.execute("CREATE TABLE test_note (id BIGINT PRIMARY KEY, entId BIGINT, text VARCHAR(50))");
        session.setEnt_id(7);
    }

    @AfterEach
    void drop() {
        jdbc.execute("DROP TABLE IF EXISTS test_note");
    }

    private long total(ServiceResponse r) {
        return ((JSONObject) r.getData()).getLongValue("total_results");
    }

    @Test
    void crudUnderTheLockJob() {
        // The insert sends no id and reads one back from data.id; that id then keys the update and
        // the delete.
        long id = ((JSONObject) notes.onInsert(session, JSON.parseObject("{'text':'a'}")).getData()).getLongValue("id");
        assertEquals("0", notes.onUpdate(session, JSON.parseObject("{'id':" + id + ",'text':'b'}")).getReturncode());
        // After the update, exactly one row has text b.
        assertEquals(1, total(notes.onQuery(session, JSON.parseObject("{'text':'b'}"))));
        assertEquals("0", notes.onDelete(session, JSON.parseObject("{'id':" + id + "}")).getReturncode());
        assertEquals(0, jdbc.queryForObject("SELECT COUNT(*) FROM test_note", Integer.class));
    }

    @Test
    void writesExcludeReadsAndReleaseTheLockOnFailure() throws Exception {
        // WRITE_LOCK is static, so taking it here blocks every instance of the component, not just
        // this bean.
        RwSyncJDBCCompomentServiceImpl.WRITE_LOCK.lock();
        CompletableFuture<ServiceResponse> read;
        try {
            // supplyAsync runs the query on the common ForkJoinPool, a different thread from the
            // one holding the write lock.
            read = CompletableFuture.supplyAsync(() -> notes.onQuery(session, new JSONObject()));
            Thread.sleep(300);
            // After 300 ms the query has still not finished, which shows it is waiting for the
            // write lock.
            assertFalse(read.isDone());
        } finally {
            // Released in finally so a failed assertion cannot leave the shared lock held for
            // later tests.
            RwSyncJDBCCompomentServiceImpl.WRITE_LOCK.unlock();
        }
        // Once the lock is released the query must finish within 10 seconds with returncode 0.
        assertEquals("0", read.get(10, TimeUnit.SECONDS).getReturncode());

        notes.onInsert(session, JSON.parseObject("{'id':1,'text':'a'}"));
        // Id 1 already exists, so the second insert breaks the primary key and the error comes
        // back as a RuntimeException.
        assertThrows(RuntimeException.class, () -> notes.onInsert(session, JSON.parseObject("{'id':1,'text':'again'}")));
        // Confirms the failed write released the lock on this thread.
        assertFalse(RwSyncJDBCCompomentServiceImpl.WRITE_LOCK.isHeldByCurrentThread());
    }
}
