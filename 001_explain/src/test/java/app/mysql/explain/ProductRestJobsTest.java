/*
 * Drives the /product endpoints of the running app over HTTP and checks the effects in the
 * ruletype table through the main JdbcTemplate. Before each test two ruletype rows are written for
 * a tenant id taken from the clock at class load. After each test those rows are deleted, along
 * with any tagurl row carrying this run's tag. Import tests build xlsx, xls or tab-separated files
 * in memory and post them as multipart parts. Export tests send the app its own query URL, then
 * decode the returned bytes according to the format.
 */
package app.mysql.explain;

import static org.assertj.core.api.Assertions.assertThat;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.boot.web.server.LocalServerPort;
import org.springframework.core.io.ByteArrayResource;
import org.springframework.http.HttpHeaders;
import org.springframework.http.RequestEntity;
import org.springframework.http.ResponseEntity;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.util.LinkedMultiValueMap;

/**
 * ProductRest (Jersey 1 under /product) in the started program: version text, dispatch, import of xlsx/xls/txt into
 * dbtool.ruletype and export of its rows in every format. The rows carry a tenant of this run only.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class ProductRestJobsTest {
    /**
     * The tenant id comes from the clock, so rows from different runs have different entId values;
     * one delete by entId in clean() removes all of them.
     */
    static final long ENT = System.currentTimeMillis();
    /**
     * Row ids are derived from the tenant id so they differ between runs. For example, ENT = 42
     * gives ids 421 and 422. The import test rebuilds the same ids with ENT * 10 + i, so its rows
     * overwrite these two rows.
     */
    static final long ID1 = ENT * 10 + 1, ID2 = ENT * 10 + 2;
    /**
     * Key of the tagurl row written by the csv export test; clean() deletes it by this value.
     */
    static final String TAG = "tag" + ENT;

    @LocalServerPort
    int port;
    @Autowired
    TestRestTemplate rest;
    @Autowired
    @Qualifier("jdbcMainTemplate")
    JdbcTemplate main;

    @BeforeEach
    void rows() {
        // replace into overwrites a leftover row with the same id instead of failing on the
        // primary key. The status starts at 0, so the imported status 1 shows that the import
        // changed the row.
        main.update("replace into ruletype(id,typeCode,typeName,status,entId) values (?,'c1','n1',0,?),(?,'c2','n2',0,?)", ID1, ENT, ID2, ENT);
    }

    @AfterEach
    void clean() {
        main.update("delete from ruletype where entId = ?", ENT);
        main.update("delete from tagurl where tag = ?", TAG);
    }

    /** http://localhost:port + path with the url-encoded query pairs */
    URI uri(String path, String... pairs) throws Exception {
        // An absolute URI is built here because a String URL would be expanded as a URI template,
        // and the braces of the JSON param values would be read as template variables.
        StringBuilder sb = new StringBuilder("http://localhost:" + port + path);
        // pairs alternates name and value; an odd count throws at pairs[i + 1].
        for (int i = 0; i < pairs.length; i += 2) {
            // The first pair gets '?' and the rest get '&'. Only values are URL-encoded (spaces
            // become '+'); names are appended as given.
            sb.append(i == 0 ? '?' : '&').append(pairs[i]).append('=').append(URLEncoder.encode(pairs[i + 1], "UTF-8"));
        }
        return URI.create(sb.toString());
    }

    @Test
    void versionAndHealthText() {
        // Plain-text answers of the version and root paths, compared exactly.
        assertThat(rest.getForObject("/product/getversion", String.class)).isEqualTo("当前应用版本:1.0.0");
        assertThat(rest.getForObject("/product/", String.class)).isEqualTo("/product/ success");
    }

    @Test
    void restDispatchesPostAndGet() throws Exception {
        // The same query is sent once with the params as the POST body and once as the param query
        // value. Ordering by id puts ID1 first, so index 1 is the ID2 row.
        String post = rest.postForObject(uri("/product/rest", "method", "dbtool.ruletype.onQuery", "ent_id", "" + ENT), "{\"order_field\":\"id\"}", String.class);
        String get = rest.getForObject(uri("/product/rest", "method", "dbtool.ruletype.onQuery", "ent_id", "" + ENT, "param", "{\"order_field\":\"id\"}"), String.class);
        JSONObject data = JSON.parseObject(post).getJSONObject("data");
        // Two results only if no other row carries this tenant id, which ENT being unique per run
        // provides.
        assertThat(data.getIntValue("total_results")).isEqualTo(2);
        assertThat(data.getJSONArray("ruletype").getJSONObject(1).getString("typeName")).isEqualTo("n2");
        // Both dispatch forms must produce byte-identical answers.
        assertThat(get).isEqualTo(post);
    }

    @ParameterizedTest
    @ValueSource(strings = {"xlsx", "xls", "txt"})
    void importUpdatesTheRowsOfTheFile(String type) throws Exception {
        byte[] file;
        if (type.equals("txt")) {
            // Tab-separated text in GBK with CRLF line ends: a header row, then two rows whose
            // typeName is the type plus the row index, e.g. "txt1".
            file = ("id\ttypeCode\ttypeName\tstatus\r\n" + ID1 + "\tc1\t" + type + "1\t1\r\n" + ID2 + "\tc2\t" + type + "2\t1\r\n").getBytes("GBK");
        } else {
            // xls is written by HSSF (the binary format) and xlsx by XSSF.
            Workbook wb = type.equals("xls") ? new HSSFWorkbook() : new XSSFWorkbook();
            Sheet sheet = wb.createSheet();
            // Row 0 holds only an "id" cell; the import skips it because startRow is 1.
            sheet.createRow(0).createCell(0).setCellValue("id");
            for (int i = 1; i <= 2; i++) {
                Row row = sheet.createRow(i);
                // The numeric id cell equals ID1 or ID2, so the import updates the seeded rows
                // instead of adding new ones.
                row.createCell(0).setCellValue(ENT * 10 + i);
                row.createCell(1).setCellValue("c" + i);
                row.createCell(2).setCellValue(type + i);
                row.createCell(3).setCellValue(1);
            }
            ByteArrayOutputStream os = new ByteArrayOutputStream();
            wb.write(os);
            file = os.toByteArray();
        }
        LinkedMultiValueMap<String, Object> form = new LinkedMultiValueMap<>();
        // ByteArrayResource has no file name by itself. The override gives the multipart part a
        // file name with the matching extension.
        form.add("file", new ByteArrayResource(file) {
            @Override
            public String getFilename() {
                return "ruletype." + type;
            }
        });
        // Both workbook formats are sent as type excel. cols maps file columns to fields in order,
        // and startRow 1 skips the header line.
        String param = "{\"type\":\"" + (type.equals("txt") ? "txt" : "excel") + "\",\"cols\":\"id,typeCode,typeName,status\",\"startRow\":1}";
        String answer = rest.postForObject(uri("/product/import", "method", "dbtool.ruletype.onImportData", "ent_id", "" + ENT, "param", param), form, String.class);

        assertThat(answer).isEqualTo("{\"data\":\"\",\"returncode\":\"0\"}");
        List<Map<String, Object>> rows = main.queryForList("select typeName, status from ruletype where entId = ? order by id", ENT);
        // Both rows must now show the file's name and status in id order. For xls the expected
        // values are "xls1/1" and "xls2/1".
        assertThat(rows).extracting(r -> r.get("typeName") + "/" + r.get("status")).containsExactly(type + "1/1", type + "2/1");
    }

    @ParameterizedTest
    @ValueSource(strings = {"xls", "xlsx", "csv", "txt", "json", "html", "xml"})
    void exportWritesTheRowsInTheFormat(String type) throws Exception {
        // The export is given the app's own query endpoint, as an absolute URL for the tenant, in
        // the url parameter; the JSON body carries the query params.
        String url = "http://127.0.0.1:" + port + "/product/rest?method=dbtool.ruletype.onQuery&ent_id=" + ENT;
        // cols lists field=header pairs. fillName becomes the base of the download name checked on
        // the next line.
        ResponseEntity<byte[]> resp = rest.postForEntity(uri("/product/rest/exportExcel", "type", type, "url", url, "fillName", "rt",
                "cols", "typeCode=Code,typeName=Name", "tname", "ruletype"), "{\"order_field\":\"id\"}", byte[].class);

        // This endpoint writes no space after the semicolon, unlike the csv export checked further
        // down.
        assertThat(resp.getHeaders().getFirst(HttpHeaders.CONTENT_DISPOSITION)).isEqualTo("attachment;filename=rt." + type);
        String text;
        // Both xls and xlsx start with "xls". WorkbookFactory detects which format it is, and
        // getStringCellValue requires every exported cell to be text.
        if (type.startsWith("xls")) {
            StringBuilder cells = new StringBuilder();
            for (Row row : WorkbookFactory.create(new ByteArrayInputStream(resp.getBody())).getSheetAt(0)) {
                for (Cell cell : row) {
                    cells.append(cell.getStringCellValue()).append(' ');
                }
            }
            text = cells.toString();
        } else {
            // csv is decoded as GBK; the text formats json, html, xml and txt are decoded as
            // UTF-8.
            text = new String(resp.getBody(), type.equals("csv") ? Charset.forName("GBK") : StandardCharsets.UTF_8);
        }
        assertThat(text).contains("Code", "Name", "c1", "n1", "c2", "n2");
    }

    @Test
    void exportCsvDownloadsTheRowsOfTheTag() throws Exception {
        // The tag is mapped to a query URL with a {session} placeholder and the table name
        // ruletype, in the column order of tagurl.
        main.update("insert into tagurl values (?, ?, 'ruletype')", TAG, "http://127.0.0.1:" + port + "/rest?method=dbtool.ruletype.onQuery&session={session}");
        // params is a JSON string nested inside the JSON param, hence the double escaping. The
        // headers in cols are Chinese names.
        String param = "{\"type\":\"csv\",\"tag\":\"" + TAG + "\",\"params\":\"{\\\"order_field\\\":\\\"id\\\"}\",\"cols\":\"typeCode=编码,typeName=名称\"}";
        ResponseEntity<byte[]> resp = rest.exchange(RequestEntity.get(uri("/product/export/csv", "method", "dbtool.ruletype.onExportData",
                "ent_id", "" + ENT, "filename", "rules", "param", param)).build(), byte[].class);

        assertThat(resp.getHeaders().getFirst(HttpHeaders.CONTENT_DISPOSITION)).isEqualTo("attachment; filename=rules.csv");
        // Exact bytes after GBK decoding: values separated by commas, a tab after each data value,
        // and CR after every line.
        assertThat(new String(resp.getBody(), "GBK")).isEqualTo("编码,名称\rc1\t,n1\t\rc2\t,n2\t\r");
    }
}
