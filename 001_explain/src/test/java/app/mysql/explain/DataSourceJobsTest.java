/*
 * Integration tests for the dbtool.datasource service and the /mysql endpoints against a target
 * database registered once, under the code kept in code. They cover creating, testing, saving and
 * deleting sources, with routing picking up each change without a restart, and validation and
 * duplicate-code failures. They also cover table listing and definitions with the session's
 * current database stored in Redis, schema XML printed to standard output, the SQL console on
 * target and main databases, unknown codes, and the files written by the MyBatis generator.
 */
package app.mysql.explain;

import static org.assertj.core.api.Assertions.assertThat;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.http.HttpHeaders;

/**
 * Data sources, schema browsing, Mycat schema, SQL console and the MyBatis generator on a registered target database.
 */
class DataSourceJobsTest extends ExplainAppTestBase {
    String code;

    /**
     * Reads and cleans up the per-session key written by onQueryTableInfo.
     */
    @Autowired
    StringRedisTemplate redis;

    @BeforeAll
    void target() {
        code = registerTarget(uniq);
    }

    /**
     * Rows of the datasource table whose code matches, taken from the reply data under datasource.
     */
    private JSONArray rows(String code) {
        return ((JSONObject) ok(call("dbtool.datasource.onQuery", new JSONObject().fluentPut("code", code))))
                .getJSONArray("datasource");
    }

    @Test
    void registersTestsSavesAndDeletesADataSource() {
        String code2 = uniq + "_b";
        JSONObject params = dataSource(code2, uniq);
        ok(call("dbtool.datasource.onNew", params));
        // routing reloaded: the new code is usable at once
        assertThat(get("/mysql/query?sql={s}&db={d}", "select count(*) c from " + TABLE, code2).getJSONObject(0).getIntValue("c")).isEqualTo(3);
        JSONObject row = rows(code2).getJSONObject(0);
        assertThat(row.getString("db")).isEqualTo(uniq);
        assertThat(row.getString("creator")).isEqualTo("test");
        // The db menu lists each source as a code and name pair, here both equal to code2.
        assertThat((JSONArray) ok(call("dbtool.datasource.onQueryDbMenu", new JSONObject())))
                .contains(new JSONObject().fluentPut("code", code2).fluentPut("name", code2));
        // A reachable database with correct credentials gives the success text; the unknown-code
        // test shows that a wrong password gives returncode 50005.
        assertThat(ok(call("dbtool.datasource.onTestCon", params))).isEqualTo("链接成功");

        ok(call("dbtool.datasource.onSave", new JSONObject().fluentPut("id", row.get("id")).fluentPut("name", "renamed")));
        assertThat(rows(code2).getJSONObject(0).getString("name")).isEqualTo("renamed");
        ok(call("dbtool.datasource.onDelete", new JSONObject().fluentPut("id", row.get("id"))));
        assertThat(rows(code2)).isEmpty();
    }

    @Test
    void savedConnectionSettingsAreUsedAtOnce() {
        String code2 = uniq + "_s";
        ok(call("dbtool.datasource.onNew", dataSource(code2, uniq)));
        Object id = rows(code2).getJSONObject(0).get("id");
        // Only id and db are sent: save changes just that field, and the next query already runs
        // in the new database.
        ok(call("dbtool.datasource.onSave", new JSONObject().fluentPut("id", id).fluentPut("db", "dbtool")));
        try {
            assertThat(get("/mysql/query?sql={s}&db={d}", "select database() d", code2).getJSONObject(0).getString("d")).isEqualTo("dbtool");
        } finally {
            ok(call("dbtool.datasource.onDelete", new JSONObject().fluentPut("id", id)));
        }
    }

    @Test
    void missingFieldIsFailure50000AndDuplicateCodeIsRefused() {
        JSONObject noIp = dataSource(uniq + "_c", uniq);
        noIp.remove("ip");
        JSONObject r = call("dbtool.datasource.onNew", noIp);
        // Returncode 50000 carries the validation message in data, naming the missing field (ip地址)
        // or parameter (表名).
        assertThat(r.getString("returncode")).isEqualTo("50000");
        assertThat(r.getString("data")).contains("ip地址");
        r = call("dbtool.datasource.onQueryTableInfo", new JSONObject().fluentPut("code", code));
        assertThat(r.getString("returncode")).isEqualTo("50000");
        assertThat(r.getString("data")).contains("表名");

        r = call("dbtool.datasource.onNew", dataSource(code, uniq));
        assertThat(r.getString("returncode")).isEqualTo("50000");
        assertThat(r.getString("data")).contains(code, "已经存在");
        // The duplicate is refused before insert, so exactly one row keeps that code.
        assertThat(rows(code)).hasSize(1);
    }

    @Test
    void browsesTablesAndTableDefinition() {
        assertThat((JSONArray) ok(call("dbtool.datasource.onQueryTables", new JSONObject().fluentPut("code", code))))
                .containsExactly(new JSONObject().fluentPut("TABLE_NAME", TABLE).fluentPut("COMMENTS", "users"));
        HttpHeaders cookie = new HttpHeaders();
        // A fixed session id lets the test find the Redis key dbtool:<session id> afterwards.
        cookie.add(HttpHeaders.COOKIE, "JSESSIONID=" + uniq);
        JSONObject info = JSONObject.parseObject(post("/rest", "dbtool.datasource.onQueryTableInfo",
                new JSONObject().fluentPut("code", code).fluentPut("tableName", TABLE), cookie).getBody());
        assertThat(((JSONArray) ok(info)).getJSONObject(0).getString("Create Table"))
                .startsWith("CREATE TABLE `" + TABLE + "`").contains("COMMENT 'user name'");
        // the session's current database is kept in Redis
        assertThat(redis.opsForValue().get("dbtool:" + uniq)).isEqualTo(code);
        redis.delete("dbtool:" + uniq);
    }

    @Test
    void generatesMycatSchemaIntoTheLog(CapturedOutput output) {
        assertThat(ok(call("dbtool.datasource.generateMycatSchemal", new JSONObject()))).isEqualTo("OK");
        // Each registered source should yield schema, table and dataNode entries named after its
        // database.
        assertThat(output.getOut()).contains("<schema name=\"" + uniq + "\"", "<table name=\"" + TABLE + "\" dataNode=\"" + uniq,
                "<dataNode name=\"" + uniq + "-10000000000005y\" dataHost=\"FP-10000000000005\" database=\"" + uniq + "\" />");
    }

    @Test
    void sqlConsoleOnTargetAndMainDatabase() {
        String sql = "select name from " + TABLE + " order by id";
        assertThat(get("/mysql/query?sql={s}&db={d}", sql, code)).extracting(o -> ((JSONObject) o).get("name")).containsExactly("a", "b", "c");
        // The main console with db given also reaches the target table and returns its three rows.
        assertThat(get("/mysql/main/query?sql={s}&db={d}", sql, code)).hasSize(3);
        // without db: the tool's own database
        assertThat(get("/mysql/main/query?sql={s}", "select db from datasource where code = '" + code + "'"))
                .containsExactly(new JSONObject().fluentPut("db", uniq));
    }

    @Test
    void unknownDatabaseCodeIsAnErrorNotAnotherDatabase() {
        // With no pool under the code, the routing data source throws rather than using another
        // database, and the message names the missing key.
        assertThat(get("/mysql/query?sql={s}&db={d}", "select 1", uniq + "_none").getJSONObject(0).getString("error"))
                .contains("Cannot determine target DataSource for lookup key [" + uniq + "_none]");
        assertThat(get("/mysql/generator?tablename={t}&objectname=X&db={d}", TABLE, uniq + "_none").getJSONObject(0))
                .containsKey("error");
        JSONObject badPassword = dataSource(code, uniq).fluentPut("password", "wrong");
        assertThat(call("dbtool.datasource.onTestCon", badPassword).getString("returncode")).isEqualTo("50005");
    }

    @Test
    void mybatisGeneratorWritesModelAndMapper() throws Exception {
        // substring(4) drops the first four characters of uniq to build a class name that differs
        // per run.
        String object = "TestUser" + uniq.substring(4);
        // The reply's first row gives the paths of the written model and mapper files.
        JSONObject urls = get("/mysql/generator?tablename={t}&objectname={o}&db={d}", TABLE, object, code).getJSONObject(0);
        assertThat(urls).doesNotContainKey("error");
        File model = new File(urls.getString("modelurl"));
        File mapper = new File(urls.getString("mybatisurl"));
        try {
            assertThat(model.getName()).isEqualTo(object + ".java");
            assertThat(Files.readString(model.toPath())).contains("public class " + object, "private String name;");
            assertThat(Files.readString(mapper.toPath())).contains("from " + TABLE);
        } finally {
            // The generator also writes an Example class next to the model; all three files are
            // removed so reruns start clean.
            new File(model.getParentFile(), object + "Example.java").delete();
            model.delete();
            mapper.delete();
        }
    }
}
