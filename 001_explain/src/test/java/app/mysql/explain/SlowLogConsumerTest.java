/*
 * Feeds slow-query records into Redis the way the consumer expects: a hash per sql id, then the id
 * pushed onto the queue. It polls the slowlog and datasource tables until the consumer has stored
 * them. A first record must be listed through dbtool.slowlog.onQuery and must register its ip,
 * port and database once. A second record on the same database must be stored without registering
 * it again. The database name is used only as a registration key and is never created.
 */
package app.mysql.explain;

import static org.assertj.core.api.Assertions.assertThat;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.redis.core.StringRedisTemplate;

/**
 * The slow-log consumer started with the program: Redis queue slowsql:queue and hashes slowsql:&lt;id&gt; into table slowlog,
 * unknown ip/port/db registered as data sources.
 */
class SlowLogConsumerTest extends ExplainAppTestBase {
    @Autowired
    StringRedisTemplate redis;

    final String db = uniq + "_slow";

    @AfterAll
    void clean() {
        // Every sqlId of this class starts with uniq, so a prefix match removes both rows.
        main.update("delete from slowlog where sqlId like ?", uniq + "%");
        main.update("delete from datasource where db = ?", db);
        redis.delete(java.util.List.of("slowsql:" + uniq + "1", "slowsql:" + uniq + "2"));
    }

    private void produce(String sqlId) {
        Map<String, String> hash = new HashMap<>();
        hash.put("sqlId", sqlId);
        hash.put("ip", "127.0.0.1");
        hash.put("port", "3306");
        hash.put("databaseName", db);
        hash.put("createDate", "2026-01-02 03:04:05");
        hash.put("queryTime", "2.5");
        hash.put("rowsExamined", "12345");
        hash.put("sqlText", "select sleep(2)");
        // The hash is written before the id is queued, so the consumer finds the hash when it
        // takes the id.
        redis.opsForHash().putAll("slowsql:" + sqlId, hash);
        redis.opsForList().leftPush("slowsql:queue", sqlId);
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        // At most 150 checks 200 ms apart, about 30 s, stopping early once done is true.
        for (int i = 0; i < 150 && !done.getAsBoolean(); i++) {
            Thread.sleep(200);
        }
        assertThat(done.getAsBoolean()).as("consumed in 30 s").isTrue();
    }

    private int registered() {
        return main.queryForObject("select count(*) from datasource where db = ?", Integer.class, db);
    }

    private int logged(String sqlId) {
        return main.queryForObject("select count(*) from slowlog where sqlId = ?", Integer.class, sqlId);
    }

    @Test
    void slowQueriesAreStoredListedAndTheirDatabaseRegisteredOnce() throws Exception {
        produce(uniq + "1");
        // Waits for both the slowlog row and the datasource registration, since the checks below
        // read both.
        await(() -> logged(uniq + "1") == 1 && registered() == 1);
        JSONArray listed = ((JSONObject) ok(call("dbtool.slowlog.onQuery", new JSONObject().fluentPut("sqlId", uniq + "1"))))
                .getJSONArray("slowlog");
        assertThat(listed).hasSize(1);
        // rowsExamined went into Redis as a string but must come back as the number 12345.
        assertThat(listed.getJSONObject(0)).containsEntry("databaseName", db).containsEntry("rowsExamined", 12345)
                .containsEntry("sqlText", "select sleep(2)").containsEntry("createDate", "2026-01-02 03:04:05");
        Map<String, Object> ds = main.queryForMap("select code, name, ip, port, dbType, createDate from datasource where db = ?", db);
        // The registered code joins ip and database with a dash; createDate is taken from the
        // hash's createDate.
        assertThat(ds).containsEntry("code", "127.0.0.1-" + db).containsEntry("ip", "127.0.0.1").containsEntry("port", "3306")
                .containsEntry("dbType", "MYSQL").containsEntry("createDate", "2026-01-02 03:04:05");

        // a second slow query on the same ip/port/db is stored, the database is not registered again
        produce(uniq + "2");
        await(() -> logged(uniq + "2") == 1);
        // The extra 2 s gives a late duplicate registration time to appear before the count is
        // checked.
        Thread.sleep(2000);
        assertThat(registered()).isEqualTo(1);
    }
}
