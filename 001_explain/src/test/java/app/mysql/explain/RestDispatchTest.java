/*
 * Posts to /rest and /amp-openapi-service/rest on the running app. It checks that a Set-Cookie is
 * issued only when the request has no session cookie, and that an unknown method name gets
 * returncode 10000. A multipart upload to /uidesign/readMetaData must come back as its lines. A
 * rule is created, saved and deleted through the dispatch, and the captured console output is
 * searched for one log line per write.
 */
package app.mysql.explain;

import static org.assertj.core.api.Assertions.assertThat;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.core.io.ByteArrayResource;
import org.springframework.http.HttpHeaders;
import org.springframework.http.ResponseEntity;
import org.springframework.util.LinkedMultiValueMap;

/**
 * The /rest dispatch with its session cookie, the upload read-back and the operation log of the writes.
 */
class RestDispatchTest extends ExplainAppTestBase {

    /**
     * Removes the rule rows the log test created with typeCode uniq; the base class drop of target
     * databases runs as well.
     */
    @AfterAll
    void dropRules() {
        main.update("delete from rule where typeCode = ?", uniq);
    }

    @Test
    void restDispatchesToTheBeanMethodAndSetsASessionCookie() {
        for (String path : new String[]{"/rest", "/amp-openapi-service/rest"}) {
            ResponseEntity<String> resp = post(path, "dbtool.datasource.onQueryDbMenu", new JSONObject(), new HttpHeaders());
            // A request without a cookie must get a new JSESSIONID of 36 hex and dash characters,
            // with Path=/.
            assertThat(resp.getHeaders().getFirst(HttpHeaders.SET_COOKIE)).matches("JSESSIONID=[0-9a-f-]{36}; Path=/");
            assertThat(ok(JSONObject.parseObject(resp.getBody()))).isInstanceOf(JSONArray.class);
        }
        JSONObject unknown = call("dbtool.datasource.noSuchMethod", new JSONObject());
        assertThat(unknown.getString("returncode")).isEqualTo("10000");
        assertThat(unknown.getString("data")).contains("dbtool.datasource.noSuchMethod");
    }

    @Test
    void aSessionCookieIsKept() {
        HttpHeaders cookie = new HttpHeaders();
        // Any cookie value, here the class's unique string, is enough for the answer to carry no
        // new Set-Cookie.
        cookie.add(HttpHeaders.COOKIE, "JSESSIONID=" + uniq);
        ResponseEntity<String> resp = post("/rest", "dbtool.datasource.onQueryDbMenu", new JSONObject(), cookie);
        assertThat(resp.getHeaders()).doesNotContainKey(HttpHeaders.SET_COOKIE);
        ok(JSONObject.parseObject(resp.getBody()));
    }

    @Test
    void readMetaDataReturnsTheUploadedText() {
        LinkedMultiValueMap<String, Object> form = new LinkedMultiValueMap<>();
        // Two UTF-8 lines, each ending in \n. The expected text joins them with this JVM's line
        // separator, which the server in the same JVM also uses.
        form.add("file", new ByteArrayResource("{\"a\":1}\n第二行\n".getBytes(StandardCharsets.UTF_8)) {
            @Override
            public String getFilename() {
                return "meta.json";
            }
        });
        String text = rest.postForObject("/uidesign/readMetaData", form, String.class);
        assertThat(text).isEqualTo("{\"a\":1}" + System.lineSeparator() + "第二行" + System.lineSeparator());
    }

    @Test
    void everyWriteReachesTheOperationLog(CapturedOutput output) {
        JSONObject rule = new JSONObject().fluentPut("typeCode", uniq).fluentPut("typeName", "t").fluentPut("ruleValue", uniq + "_v");
        // The id returned by onNew is used by the save, the delete and the log pattern.
        String id = ((JSONObject) ok(call("dbtool.rule.onNew", rule))).getString("id");
        ok(call("dbtool.rule.onSave", new JSONObject().fluentPut("id", id).fluentPut("ruleValue", uniq + "_w")));
        ok(call("dbtool.rule.onDelete", new JSONObject().fluentPut("id", id)));
        String log = output.getOut();
        for (String flag : new String[]{"Insert", "Update", "Delete"}) {
            // .* does not cross line breaks, so id, operType and tableKey must all appear on the
            // same log line, once for each of the three flags.
            assertThat(log).containsPattern("ILogFileRecoderServiceImpl +: 本行记录日志:\\{.*" + id + ".*\"operType\":\"" + flag
                    + "\".*\"tableKey\":\"RuleModel\"");
        }
        // The value written by onSave must appear somewhere in the captured output.
        assertThat(log).contains(uniq + "_w");
    }
}
