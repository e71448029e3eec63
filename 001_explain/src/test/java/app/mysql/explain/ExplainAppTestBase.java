package app.mysql.explain;

import static org.assertj.core.api.Assertions.assertThat;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.TestInstance;
import org.junit.jupiter.api.extension.ExtendWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.system.OutputCaptureExtension;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * The started program (its own Spring context, HTTP on a random port) on the local MariaDB and Redis; one context is
 * shared by all subclasses. Each class makes its own target databases and rows with unique names and drops them.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
@ExtendWith(OutputCaptureExtension.class)
public abstract class ExplainAppTestBase {
    protected static final String TABLE = "test_user";

    /**
     * Base 36 keeps the name to digits and lowercase letters, so it can serve as a database name.
     * With PER_CLASS there is one value per test class.
     */
    protected final String uniq = "test" + Long.toString(System.nanoTime(), 36);
    private final List<String> databases = new ArrayList<>();

    @Autowired
    protected TestRestTemplate rest;
    @Autowired
    @Qualifier("jdbcMainTemplate")
    protected JdbcTemplate main;

    protected ResponseEntity<String> post(String path, String method, Object params, HttpHeaders headers) {
        headers.setContentType(MediaType.APPLICATION_JSON);
        // The method name goes in as a URI variable so it gets encoded. ent_id and user_name are
        // fixed for every call.
        return rest.postForEntity(path + "?method={m}&ent_id=0&user_name=test", new HttpEntity<>(JSON.toJSONString(params), headers),
                String.class, method);
    }

    /** POST /rest?method=... with the params as JSON body; the framework's {"returncode","data"} answer. */
    protected JSONObject call(String method, Object params) {
        return JSON.parseObject(post("/rest", method, params, new HttpHeaders()).getBody());
    }

    /**
     * The whole response is the failure message, so an error answer shows its data.
     */
    protected static Object ok(JSONObject response) {
        assertThat(response.getString("returncode")).as(response.toJSONString()).isEqualTo("0");
        return response.get("data");
    }

    protected JSONArray get(String url, Object... vars) {
        return JSON.parseArray(rest.getForObject(url, String.class, vars));
    }

    /** The data source params of a target database on the local MariaDB. */
    protected JSONObject dataSource(String code, String db) {
        return JSON.parseObject("{'ip':'127.0.0.1','port':'3306','username':'dbtool','password':'dbtool','dbType':'MYSQL'}")
                .fluentPut("code", code).fluentPut("name", code).fluentPut("db", db);
    }

    /** Creates database db with table test_user (ids 1..3) and registers it through dbtool.datasource.onNew under code = db. */
    protected String registerTarget(String db) {
        // Identifiers cannot be bound parameters, so db goes into the SQL text as it is and must
        // be a plain identifier.
        main.execute("create database " + db);
        // Recorded before the table is made, so a later failure still drops the database.
        databases.add(db);
        main.execute("create table " + db + "." + TABLE + " (id bigint primary key, name varchar(50) comment 'user name') comment 'users'");
        main.execute("insert into " + db + "." + TABLE + " values (1,'a'),(2,'b'),(3,'c')");
        ok(call("dbtool.datasource.onNew", dataSource(db, db)));
        return db;
    }

    @AfterAll
    void dropTargets() {
        for (String db : databases) {
            // Removes the row that onNew registered before the database itself goes.
            main.update("delete from datasource where db = ?", db);
            main.execute("drop database if exists " + db);
        }
    }
}
