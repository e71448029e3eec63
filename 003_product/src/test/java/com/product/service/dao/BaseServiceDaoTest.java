/*
 * Checks a DAO built on BaseServiceDao against a real table. NoteDao.save passes an UPDATE and an
 * INSERT to upsetForMap. The test checks the row counts it returns, then reads rows back as Note
 * beans through queryForMap and as column maps through queryForList. table() drops and recreates
 * test_dao_note before each test and drop() removes it afterwards, so every test starts with an
 * empty table.
 */
package com.product.service.dao;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.product.storage.template.JdbcTestConfig;

import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.test.context.junit.jupiter.SpringJUnitConfig;

/** A DAO written on BaseServiceDao, with the NamedParameterJdbcTemplate Spring Boot provides, on MariaDB. */
@SpringJUnitConfig({ JdbcTestConfig.class, BaseServiceDaoTest.Beans.class })
class BaseServiceDaoTest {

    public static class Note {
        private Long id;
        private String text;

        public Long getId() { return id; }
        public void setId(Long id) { this.id = id; }
        public String getText() { return text; }
        public void setText(String text) { this.text = text; }
    }

    static class NoteDao extends BaseServiceDao {
        /**
         * Kept as a constant so the test can run the same UPDATE on its own through updateForMap
         * and see that an id with no row reports 0 updated rows.
         */
        static final String UPDATE = "UPDATE test_dao_note SET text = :text WHERE id = :id";

        int save(long id, String text) {
            // Both statements are bound from the one map. The test expects 1 both when the id is
            // new and when it already exists, and after save(1, "b") row 1 reads "b".
            return upsetForMap(UPDATE, "INSERT INTO test_dao_note (id, text) VALUES (:id, :text)", Map.of("id", id, "text", text));
        }
    }

    @Configuration
    static class Beans {
        @Bean
        NamedParameterJdbcTemplate namedParameterJdbcTemplate(DataSource datasource) {
            return new NamedParameterJdbcTemplate(datasource);
        }

        @Bean
        NoteDao noteDao() {
            return new NoteDao();
        }
    }

    @Autowired
    NoteDao dao;
    @Autowired
    JdbcTemplate jdbc;

    @BeforeEach
    void table() {
        // Dropping first clears a table left by a run that never reached drop(), so CREATE TABLE
        // does not fail on an existing table.
        drop();
        jdbc.execute("CREATE TABLE test_dao_note (id BIGINT PRIMARY KEY, text VARCHAR(50))");
    }

    @AfterEach
    void drop() {
        jdbc.execute("DROP TABLE IF EXISTS test_dao_note");
    }

    @Test
    void namedParameterDaoJob() {
        // Trace: save(1, "a") creates row 1, save(1, "b") rewrites that same row, and save(2, "x")
        // adds row 2, each reporting one row.
        assertEquals(1, dao.save(1, "a"));
        assertEquals(1, dao.save(1, "b"));
        assertEquals(1, dao.save(2, "x"));
        assertEquals(0, dao.updateForMap(NoteDao.UPDATE, Map.of("id", 3, "text", "none")));

        // The list bound to :ids expands to IN (1, 2), and columns map onto Note by the names id
        // and text. ORDER BY id makes index 0 row 1, whose text the second save set to "b".
        List<Note> notes = dao.queryForMap("SELECT * FROM test_dao_note WHERE id IN (:ids) ORDER BY id", Map.of("ids", List.of(1, 2)), Note.class);
        assertEquals("b", notes.get(0).getText());
        assertEquals(2L, notes.get(1).getId());
        // queryForList gives one column-name map per row, so a single-column select on id 1 yields
        // exactly [{text=b}].
        assertEquals(List.of(Map.of("text", "b")), dao.queryForList("SELECT text FROM test_dao_note WHERE id = :id", Map.of("id", 1)));
    }
}
