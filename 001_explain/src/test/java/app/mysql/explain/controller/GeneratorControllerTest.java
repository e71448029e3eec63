/*
 * Calls the code generator and project generator endpoints of the running app and checks the JSON
 * answers and the zip downloads. Before the context starts, a per-process store directory is
 * created and a Nacos-like server is launched from a single Java source file on a free port.
 * Dynamic properties point the app at the store directory, at a local archetype catalog, and turn
 * call tracing on. Generate endpoints answer with a download URL; download() fetches it and
 * unpacks each entry into a name-to-text map, and entry() finds one entry by suffix. The Maven
 * test also needs mvn on the PATH, to install the archetype first.
 */
package app.mysql.explain.controller;

import static org.assertj.core.api.Assertions.assertThat;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.http.ResponseEntity;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;

/**
 * The code generator and project generator jobs over HTTP on the started program; Nacos and the archetype come from
 * the stand-ins in stubs/. The program runs with the call trace on (aop.trace.enable).
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
@ExtendWith(OutputCaptureExtension.class)
class GeneratorControllerTest {
    /**
     * Resolved against the working directory's parent and made absolute, so the later paths do not
     * depend on how they are joined.
     */
    static final File STUBS = new File("../stubs").getAbsoluteFile();
    /**
     * The process id keeps the store directory of parallel JVMs apart.
     */
    static final Path store = new File(System.getProperty("java.io.tmpdir"), "explain-store-" + ProcessHandle.current().pid()).toPath();
    static Process nacos;
    static String nacosAddr;

    @Autowired
    TestRestTemplate rest;

    @DynamicPropertySource
    static void props(DynamicPropertyRegistry registry) {
        // These values are read when the context is built, which happens before any test runs.
        registry.add("mysqlexplain.fileStoreDir", () -> store.toString());
        registry.add("mysqlexplain.archetypeCatalog", () -> "file://" + new File(STUBS, "archetype/archetype-catalog.xml"));
        registry.add("aop.trace.enable", () -> "true");
    }

    @BeforeAll
    static void stubs() throws Exception {
        Files.createDirectories(store);
        int port;
        // Opening a socket on port 0 lets the system pick a free port; the socket is closed at
        // once so the launched server can bind it.
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        // The JVM running the tests launches the stub source file directly; "java" from the PATH
        // is used if the command is unknown.
        String java = ProcessHandle.current().info().command().orElse("java");
        // The port and data file are passed as arguments, and the stub's combined output goes to
        // nacos.log in the store.
        nacos = new ProcessBuilder(java, new File(STUBS, "nacos/NacosStub.java").toString(), String.valueOf(port),
                new File(STUBS, "nacos/nacos-data.txt").toString()).redirectErrorStream(true)
                .redirectOutput(store.resolve("nacos.log").toFile()).start();
        nacosAddr = "http://127.0.0.1:" + port;
        // The stub counts as ready once a TCP connect succeeds. After 102 failed tries (about 20
        // s) the last exception is thrown.
        for (int i = 0; ; i++) {
            try (Socket ignored = new Socket("127.0.0.1", port)) {
                break;
            } catch (Exception e) {
                if (i > 100) {
                    throw e;
                }
                Thread.sleep(200);
            }
        }
    }

    @AfterAll
    static void stopNacos() {
        // Stops the launched process; it would otherwise outlive the test JVM.
        nacos.destroy();
    }

    private String post(String url, Object body) {
        return rest.postForObject(url, body, String.class);
    }

    private Map<String, String> download(String url) throws Exception {
        ResponseEntity<byte[]> resp = rest.getForEntity(url, byte[].class);
        assertThat(resp.getStatusCodeValue()).isEqualTo(200);
        Map<String, String> entries = new HashMap<>();
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(resp.getBody()))) {
            // Each entry is read fully as UTF-8 text; directory entries map to empty strings.
            for (ZipEntry e; (e = zip.getNextEntry()) != null; ) {
                entries.put(e.getName(), new String(zip.readAllBytes(), StandardCharsets.UTF_8));
            }
        }
        return entries;
    }

    private static String entry(Map<String, String> entries, String suffix) {
        // If several names end with the suffix, HashMap order decides which one is returned.
        // Missing entries fail with the list of names.
        return entries.entrySet().stream().filter(e -> e.getKey().endsWith(suffix)).map(Map.Entry::getValue)
                .findFirst().orElseThrow(() -> new AssertionError(suffix + " not in " + entries.keySet()));
    }

    @Test
    void restAnswersAndPrintsTheTrace(CapturedOutput output) {
        JSONObject answer = JSON.parseObject(post("/rest?method=dbtool.ruletype.onQuery&ent_id=0&user_name=test", new JSONObject()));
        assertThat(answer.getString("returncode")).isEqualTo("0");
        // The trace marker must appear in stdout because aop.trace.enable was set to true.
        assertThat(output.getOut()).contains("调用跟踪");
    }

    @Test
    void listsTemplatesAndDefaults() {
        JSONArray templates = JSON.parseArray(rest.getForObject("/explain/code/templates", String.class));
        assertThat(templates.getJSONObject(0).getString("group")).isEqualTo("mybatis");
        assertThat(JSON.parseObject(rest.getForObject("/explain/code/default", String.class)).getString("group"))
                .isEqualTo("mybatis");
    }

    @Test
    void rendersTheTemplatesOfAGroupForATable() {
        JSONObject params = JSON.parseObject("{'group':'mybatis','tableName':'t_user','className':'User',"
                + "'packageName':'com.acme','fields':[{'name':'id','type':'Long'}]}");
        JSONObject result = JSON.parseObject(post("/explain/code/preview", params));
        // The answer has tableName plus one key per template of the mybatis group.
        assertThat(result.keySet()).containsExactlyInAnyOrder("tableName", "model", "mybatis");
        assertThat(result.getString("model")).contains("package com.acme;", "public class User", "private Long id;");
        assertThat(result.getString("mybatis")).contains("select * from t_user");
    }

    @Test
    void withoutAGroupRendersAllGroups() {
        JSONObject result = JSON.parseObject(post("/explain/code/preview", JSON.parseObject("{'tableName':'t'}")));
        // With no group, templates of all four groups are rendered.
        assertThat(result.keySet()).containsExactlyInAnyOrder("tableName", "model", "mybatis", "controller", "service");
    }

    @Test
    void generatesTheCodeZipForDownload() throws Exception {
        // The query parameters choose the paths in the zip, and the body maps template names to
        // file contents. The answer is the download URL.
        String url = post("/explain/code/generate?group=mybatis&packageName=com.acme.demo&tableName=t_user&className=User",
                JSON.parseObject("{'model':'class User {}','mybatis':'<mapper/>'}"));
        assertThat(url).endsWith("/explain/download/t_user.zip");
        Map<String, String> zip = download(url);
        // packageName com.acme.demo becomes the folder com/acme/demo. The model template becomes
        // User.java and the mybatis template becomes User.xml.
        assertThat(entry(zip, "com/acme/demo/User.java")).isEqualTo("class User {}");
        assertThat(entry(zip, "com/acme/demo/User.xml")).isEqualTo("<mapper/>");
    }

    @Test
    void baseVersionsAndUiConfig() {
        assertThat(JSON.parseArray(rest.getForObject("/explain/project/versions", String.class))).hasSize(4);
        JSONArray config = JSON.parseArray(rest.getForObject("/explain/project/config", String.class));
        assertThat(config.stream().map(e -> ((JSONObject) e).getString("group"))).containsExactly("base", "nacos");
        JSONArray changed = JSON.parseArray(rest.getForObject(
                "/explain/project/config/change?microBaseVersion=3.1.4.0-eureka", String.class));
        assertThat(changed.stream().map(e -> ((JSONObject) e).getString("group"))).containsExactly("eureka");
        JSONArray got = JSON.parseArray(rest.getForObject(
                "/explain/project/config/get?microBaseVersion=3.1.4.0&type=eureka", String.class));
        // type eureka is added after the base group.
        assertThat(got.stream().map(e -> ((JSONObject) e).getString("group"))).containsExactly("base", "eureka");
    }

    @Test
    void unknownBaseVersionIsAnError() {
        ResponseEntity<String> resp = rest.getForEntity("/explain/project/config/change?microBaseVersion=9.9", String.class);
        assertThat(resp.getStatusCodeValue()).isEqualTo(500);
        // An unknown version gives HTTP 500 with the message in the error field.
        assertThat(JSON.parseObject(resp.getBody()).getString("error")).contains("No element matches versionMemo9.9");
    }

    @Test
    void generatesAnEmptyProjectWithPackageFolders() throws Exception {
        String url = post("/explain/project/generate", JSON.parseObject("{'groupId':'com.acme','artifactId':'demo-app',"
                + "'versionId':'1.0.0','packageName':'com.acme.app','microBaseVersion':'3.1.4.0-nacos','nacosIds':['a','b']}"));
        assertThat(url).endsWith("/explain/download/demo-app.zip");
        Map<String, String> zip = download(url);
        assertThat(entry(zip, "/pom.xml")).contains("<artifactId>demo-app</artifactId>",
                "<micro.base.version>3.1.4.0</micro.base.version>", "<nacos.data-ids>a,b</nacos.data-ids>");
        assertThat(entry(zip, "src/main/java/com/acme/app/App.java")).contains("package com.acme.app;");
        // No file name may keep a ${...} placeholder or end in a dot.
        assertThat(zip.keySet()).noneMatch(name -> name.contains("${") || name.endsWith("."));
    }

    @Test
    void nacosNamespacesAndDataIds() {
        JSONObject admin = new JSONObject().fluentPut("nacosAddr", nacosAddr).fluentPut("nacosUser", "nacos")
                .fluentPut("nacosPwd", "nacos");
        // The nacos admin account sees all three namespaces of the stub data.
        assertThat(JSON.parseArray(post("/explain/nacos/namespaces", admin))).containsExactly("public", "dev", "test");
        admin.put("nacosNs", "dev");
        assertThat(JSON.parseArray(post("/explain/nacos/dataIds", admin)))
                .containsExactly("demo-service-dev.yaml", "common-dev.yaml");
    }

    @Test
    void nacosFiltersByPermissionAndGroupAndRefusesWrongCredentials() {
        JSONObject dev = new JSONObject().fluentPut("nacosAddr", nacosAddr).fluentPut("nacosUser", "dev")
                .fluentPut("nacosPwd", "dev123");
        // The dev account sees only the dev namespace, and its group filter leaves one data id.
        assertThat(JSON.parseArray(post("/explain/nacos/namespaces", dev))).containsExactly("dev");
        dev.fluentPut("nacosNs", "dev").put("nacosGroup", "SHARED_GROUP");
        assertThat(JSON.parseArray(post("/explain/nacos/dataIds", dev))).containsExactly("common-dev.yaml");
        dev.put("nacosPwd", "wrong");
        // A wrong password becomes HTTP 500, not an empty list.
        assertThat(rest.postForEntity("/explain/nacos/namespaces", dev, String.class).getStatusCodeValue()).isEqualTo(500);
    }

    @Test
    void mvnEmptyProjectFromTheArchetype() throws Exception {
        // Installs the archetype into the local Maven repository first, so the app's mvn run can
        // find it.
        Process install = new ProcessBuilder("mvn", "-q", "-B", "install", "-f",
                new File(STUBS, "archetype/pom.xml").toString()).redirectErrorStream(true)
                .redirectOutput(store.resolve("install.log").toFile()).start();
        assertThat(install.waitFor()).isEqualTo(0);
        // The request has no body; all inputs travel as query parameters.
        String url = post("/explain/project/mvn?groupId=com.acme&artifactId=demo-mvn&versionId=1.0.0", null);
        assertThat(url).endsWith("/explain/download/demo-mvn.zip");
        Map<String, String> zip = download(url);
        assertThat(entry(zip, "/pom.xml")).contains("<artifactId>demo-mvn</artifactId>", "<version>1.0.0</version>");
        assertThat(entry(zip, "src/main/java/com/App.java")).contains("package com;");
        // a failed mvn run is an error, not an empty zip
        assertThat(rest.postForEntity("/explain/project/mvn?groupId=com.acme&artifactId=demo-v&versionId=", null, String.class)
                .getStatusCodeValue()).isEqualTo(500);
    }

    @Test
    void anEmptyArtifactIdIsAnErrorAndKeepsTheStore() throws Exception {
        // A marker file shows whether a failed generation empties the store directory.
        Path kept = Files.writeString(store.resolve("kept.txt"), "x");
        ResponseEntity<String> resp = rest.postForEntity("/explain/project/generate", JSON.parseObject("{'groupId':'com.acme',"
                + "'artifactId':'','versionId':'1.0.0','packageName':'com.acme.app','microBaseVersion':'3.1.4.0-nacos'}"), String.class);
        assertThat(resp.getStatusCodeValue()).isEqualTo(500);
        assertThat(kept).exists();
    }
}
