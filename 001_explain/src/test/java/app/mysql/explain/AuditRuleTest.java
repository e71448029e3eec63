/*
 * Integration tests for rule and ruletype CRUD through the dbtool service calls, and for how rules
 * of enabled types refuse SQL sent to the query endpoints. Setup runs once: it registers a target
 * database, keeps its code in db and creates three uniq-prefixed types. One is enabled with the
 * banned value, one is disabled with the disabled value and one is enabled with no rule. Teardown
 * deletes every rule and type whose code starts with uniq, and queries run against the shared
 * TABLE, whose rows have ids 1 to 3.
 */
package app.mysql.explain;

import static org.assertj.core.api.Assertions.assertThat;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Audit rules and rule types (dbtool.rule.*, dbtool.ruletype.*) and the audited paged query /mysql/querysql.
 */
class AuditRuleTest extends ExplainAppTestBase {
    String db;
    String banned;
    String disabled;

    @BeforeAll
    void rules() {
        db = registerTarget(uniq);
        banned = uniq + "_ban";
        disabled = uniq + "_off";
        newType("_on", 1);
        newRule("_on", banned);
        newType("_off", 0);
        newRule("_off", disabled);
        // an enabled type without rules must not break the audit
        newType("_empty", 1);
    }

    @AfterAll
    void dropRules() {
        // The prefix pattern also removes leftovers of the CRUD test if that test fails before its
        // own deletes.
        main.update("delete from rule where typeCode like ?", uniq + "%");
        main.update("delete from ruletype where typeCode like ?", uniq + "%");
    }

    private String newType(String suffix, int status) {
        // Returns the new row's id, read as text from the reply data.
        JSONObject data = (JSONObject) ok(call("dbtool.ruletype.onNew", new JSONObject().fluentPut("typeCode", uniq + suffix)
                .fluentPut("typeName", "type" + suffix).fluentPut("status", status)));
        return data.getString("id");
    }

    private String newRule(String suffix, String value) {
        JSONObject data = (JSONObject) ok(call("dbtool.rule.onNew", new JSONObject().fluentPut("typeCode", uniq + suffix)
                .fluentPut("typeName", "type" + suffix).fluentPut("ruleValue", value)));
        return data.getString("id");
    }

    private JSONArray query(String collection, String typeCode) {
        // Rows sit in the reply data under a key equal to the collection name, e.g. rule.
        return ((JSONObject) ok(call("dbtool." + collection + ".onQuery", new JSONObject().fluentPut("typeCode", typeCode))))
                .getJSONArray(collection);
    }

    private JSONArray querysql(String sql, int pageNo, int pageSize) {
        // page_no starts at 1: page 2 with size 2 over ids 1 to 3 returns only id 3.
        return get("/mysql/querysql?sql={s}&page_no={n}&page_size={z}&db={d}", sql, pageNo, pageSize, db);
    }

    @Test
    void rulesAndRuleTypesNewQuerySaveDelete() {
        String code = uniq + "_crud";
        String typeId = newType("_crud", 1);
        String ruleId = newRule("_crud", "drop table");
        assertThat(query("ruletype", code).getJSONObject(0).getIntValue("status")).isEqualTo(1);
        JSONObject rule = query("rule", code).getJSONObject(0);
        assertThat(rule.getString("ruleValue")).isEqualTo("drop table");
        // creator was not sent, yet it reads back as test, so the service stamps it.
        assertThat(rule.getString("creator")).isEqualTo("test");

        ok(call("dbtool.ruletype.onSave", new JSONObject().fluentPut("id", typeId).fluentPut("status", 0)));
        ok(call("dbtool.rule.onSave", new JSONObject().fluentPut("id", ruleId).fluentPut("ruleValue", "truncate")));
        assertThat(query("ruletype", code).getJSONObject(0).getIntValue("status")).isEqualTo(0);
        assertThat(query("rule", code).getJSONObject(0).getString("ruleValue")).isEqualTo("truncate");

        ok(call("dbtool.rule.onDelete", new JSONObject().fluentPut("id", ruleId)));
        ok(call("dbtool.ruletype.onDelete", new JSONObject().fluentPut("id", typeId)));
        assertThat(query("rule", code)).isEmpty();
        assertThat(query("ruletype", code)).isEmpty();
    }

    @Test
    void pagedQueryReturnsThePageAndRefusesSqlWithAnEnabledRuleValue() {
        assertThat(querysql("select * from " + TABLE + " order by id", 2, 2))
                .containsExactly(new JSONObject().fluentPut("id", 3).fluentPut("name", "c"));
        // matched case-insensitively anywhere in the SQL
        JSONObject refused = querysql("select * from " + TABLE + " where name = '" + banned.toUpperCase() + "'", 1, 10).getJSONObject(0);
        // A refusal is a single row with code 0 and a FAIL list whose message names the enabled
        // type and the matched value.
        assertThat(refused.getIntValue("code")).isEqualTo(0);
        assertThat(refused.getJSONArray("FAIL")).containsExactly("包含type_on【" + banned + "】");
        // without the page parameters: an error entry
        assertThat(get("/mysql/querysql?sql={s}&db={d}", "select * from " + TABLE, db).getJSONObject(0)).containsKey("error");
    }

    @Test
    void sqlConsoleRefusesSqlWithAnEnabledRuleValue() {
        String where = " where name = '" + banned + "'";
        // The same rule also guards the target console and the main-database console.
        assertThat(get("/mysql/query?sql={s}&db={d}", "select * from " + TABLE + where, db).getJSONObject(0).getJSONArray("FAIL"))
                .containsExactly("包含type_on【" + banned + "】");
        assertThat(get("/mysql/main/query?sql={s}", "select * from datasource" + where).getJSONObject(0).getJSONArray("FAIL"))
                .containsExactly("包含type_on【" + banned + "】");
    }

    @Test
    void rulesOfDisabledTypesDoNotApplyAndUnparsableSqlIsRefused() {
        // The SQL contains the disabled type's value yet returns all three rows, so rules of a
        // status 0 type are skipped.
        assertThat(querysql("select * from " + TABLE + " where name <> '" + disabled + "'", 1, 10)).hasSize(3);
        // A trailing where cannot be parsed; FAIL is then a single message string instead of a
        // list.
        JSONObject refused = querysql("select * from " + TABLE + " where", 1, 10).getJSONObject(0);
        assertThat(refused.getIntValue("code")).isEqualTo(0);
        assertThat(refused.getString("FAIL")).isEqualTo("SQL 语句格式错误");
    }
}
