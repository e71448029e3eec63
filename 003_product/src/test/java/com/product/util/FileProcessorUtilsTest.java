/*
 * Tests FileProcessorUtils in both directions. parseFile turns Excel workbooks, GBK text and
 * inline plain content into lists of column maps, and exportFile and exportExcel write JSON, CSV,
 * text, HTML, XML and Excel. The export tests fetch their rows from a local HTTP server started
 * once for the class. exportFile posts the query with page_no and page_size and keeps asking until
 * a page is empty, so the server's paging shapes what is written. requests records each body
 * received so the paging parameters can be checked.
 */
package com.product.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.FormulaError;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.util.StreamUtils;

/** FileProcessorUtils: parsing of Excel/text/plain input and the layouts of the exports, paged from a local server. */
class FileProcessorUtilsTest {

	static HttpServer server;
	static String base;
	/**
	 * Holds every body the server receives, in order; all tests share it, so the paging test
	 * clears it first.
	 */
	static final List<JSONObject> requests = new ArrayList<>();

	/** /rows answers pages of 2 rows (3 in all), /tree one tree, /fail a failure */
	@BeforeAll
	static void startServer() throws Exception {
		server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		base = "http://localhost:" + server.getAddress().getPort();
		server.createContext("/", exchange -> {
			JSONObject body = JSON.parseObject(StreamUtils.copyToString(exchange.getRequestBody(), StandardCharsets.UTF_8));
			requests.add(body);
			String path = exchange.getRequestURI().getPath();
			// Three rows: the first holds characters that HTML and XML must escape, and the second
			// has no b.
			JSONArray all = JSON.parseArray("[{'a':'x<&','b':1},{'a':'y'},{'a':'z','b':2.5}]");
			String text;
			if (path.equals("/fail")) {
				text = "{'returncode':'10000','data':'boom'}";
			} else if (path.equals("/tree")) {
				text = "{'returncode':'0','data':{'t':[{'a':'p','kids':[{'a':'c1'},{'a':'c2','kids':[{'a':'g'}]}]}]}}";
			} else {
				// Pages of 2: page 1 gives rows 0 and 1, page 2 gives row 2, and page 3 starts at
				// 4, past the end, so it is empty.
				int from = (body.getIntValue("page_no") - 1) * 2;
				List<Object> page = from < all.size() ? all.subList(from, Math.min(from + 2, all.size())) : new ArrayList<>();
				// total_results is 3 whatever page is asked for.
				text = new JSONObject().fluentPut("returncode", "0")
						.fluentPut("data", new JSONObject().fluentPut("t", page).fluentPut("total_results", all.size())).toJSONString();
			}
			byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, bytes.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(bytes);
			}
		});
		server.start();
	}

	@AfterAll
	static void stopServer() {
		server.stop(0);
	}

	/**
	 * Posts {"k":1} to the path and maps field a to header A and b to B. Rows are read under t and
	 * children under kids, and the written bytes are decoded with the given charset.
	 */
	static String export(String type, String path, String istree, Charset charset) throws Exception {
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		FileProcessorUtils.exportFile(type, base + path, "{\"k\":1}", "a=A,b=B", "t", null, istree, "kids", os);
		return new String(os.toByteArray(), charset);
	}

	/**
	 * Builds a map from alternating key and value arguments.
	 */
	static Map<String, Object> row(Object... kv) {
		Map<String, Object> map = new HashMap<>();
		for (int i = 0; i < kv.length; i += 2) {
			map.put((String) kv[i], kv[i + 1]);
		}
		return map;
	}

	@Test
	void excelCellsBecomeValuesByTheirType() throws Exception {
		Workbook wb = new HSSFWorkbook();
		Sheet sheet = wb.createSheet();
		// Row 0 is the header, skipped because startRow is 1.
		sheet.createRow(0).createCell(0).setCellValue("header");
		Row r = sheet.createRow(1);
		r.createCell(0).setCellValue(2);
		r.createCell(1).setCellValue(1.23456);
		Calendar at = Calendar.getInstance();
		at.set(2026, Calendar.JANUARY, 2, 15, 30, 0);
		CellStyle date = wb.createCellStyle();
		date.setDataFormat(wb.createDataFormat().getFormat("yyyy-mm-dd hh:mm"));
		r.createCell(2).setCellValue(at);
		r.getCell(2).setCellStyle(date);
		r.createCell(3).setCellValue("s");
		r.createCell(4).setCellValue(true);
		r.createCell(5).setCellErrorValue(FormulaError.DIV0.getCode());
		r.createCell(6);
		r.createCell(7).setCellValue("skipped");
		// Column 8 gets no cell, leaving a gap before x in column 9.
		r.createCell(9).setCellValue("x");
		sheet.createRow(2).createCell(0).setCellValue(3);
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		wb.write(os);

		// Names map to cells by position, and endRow 1 leaves out row 2.
		JSONObject param = JSON.parseObject("{'type':'excel','cols':'num,dec,date,str,bool,err,blank,<none>,gap,last,beyond','startRow':1,'endRow':1}");
		List<Map<String, Object>> rows = FileProcessorUtils.parseFile(param, new ByteArrayInputStream(os.toByteArray()));

		assertEquals(Arrays.asList(row("num", "2", "dec", "1.2346", "date", "2026-01-02 15:30:00", "str", "s", "bool", true, "err", "非法字符",
				"blank", "", "gap", null, "last", "x", "beyond", null)), rows);
	}

	@Test
	void textAndPlainLinesSplitIntoColumns() throws Exception {
		// Encoded in GBK, so the Chinese cells match only if txt input is read as GBK.
		byte[] txt = "h1\th2\r\n甲\t乙\r\nonly\r\nx\ty\r\n".getBytes("GBK");
		// startRow 1 to endRow 2 takes the 甲 乙 line and the only line; x y is left out, and the
		// short line gives b null.
		List<Map<String, Object>> rows = FileProcessorUtils.parseFile(JSON.parseObject("{'type':'txt','cols':'a,b','startRow':1,'endRow':2}"),
				new ByteArrayInputStream(txt));
		assertEquals(Arrays.asList(row("a", "甲", "b", "乙"), row("a", "only", "b", null)), rows);

		JSONObject plain = JSON.parseObject("{'type':'plain','content':'a;b\\n1;2\\n3','separator':';','startRow':1}");
		assertEquals(Arrays.asList(row("a", "1", "b", "2"), row("a", "3", "b", null)), FileProcessorUtils.parseFile(plain));
		assertEquals("列标题缺失", assertThrows(Exception.class, () -> FileProcessorUtils.parseFile(plain.fluentPut("startRow", 0))).getMessage());
	}

	@Test
	void exportPagesTheQueryUntilAnEmptyPageOrFlattensATree() throws Exception {
		requests.clear();
		// Rows arrive on pages 1 and 2 and come out as one JSON array, with < and & unescaped.
		assertEquals("[{\"a\":\"x<&\",\"b\":1},{\"a\":\"y\"},{\"a\":\"z\",\"b\":2.5}]", export("json", "/rows", null, StandardCharsets.UTF_8));
		assertEquals(3, requests.size());
		// The third request asked for page 3, kept the caller's k and used a page size of 10000.
		assertEquals(Arrays.asList(1, 3, 10000), Arrays.asList(requests.get(2).getInteger("k"), requests.get(2).getInteger("page_no"),
				requests.get(2).getInteger("page_size")));

		// istree 1 walks kids depth first, p, c1, c2, g, writing one line each with B empty.
		assertEquals("A\tB\r\np\t\r\nc1\t\r\nc2\t\r\ng\t\r\n", export("txt", "/tree", "1", Charset.defaultCharset()));
		// A return code other than 0 throws, with the response data as the message.
		assertEquals("boom", assertThrows(Exception.class, () -> export("json", "/fail", null, StandardCharsets.UTF_8)).getMessage());
	}

	@Test
	void textLayoutsAsWritten() throws Exception {
		// In CSV, rows end in a bare carriage return, each value is followed by a tab while
		// headers are not, and a missing b is written as null.
		assertEquals("A,B\rx<&\t,1\t\ry\t,null\t\rz\t,2.5\t\r", export("csv", "/rows", null, Charset.forName("GBK")));
		// In text, tabs separate values, lines end in CRLF, and a missing b is empty.
		assertEquals("A\tB\r\nx<&\t1\r\ny\t\r\nz\t2.5\r\n", export("txt", "/rows", null, Charset.defaultCharset()));
		String html = export("html", "/rows", null, StandardCharsets.UTF_8);
		// HTML escapes < and &, right-aligns the number, and writes an empty cell for the missing
		// b.
		assertTrue(html.contains("<th>A</th>") && html.contains("<td>x&lt;&amp;</td>\r\n\t\t\t\t<td align=\"right\">1</td>")
				&& html.contains("<td>y</td>\r\n\t\t\t\t<td></td>"), html);
		String xml = export("xml", "/rows", null, StandardCharsets.UTF_8);
		// XML names elements after the headers and each row after the list key t, with two-space
		// indents.
		assertTrue(xml.contains("<data>\n  <t>\n    <A>x&lt;&amp;</A>\n    <B>1</B>\n  </t>") && xml.contains("<B>2.5</B>"), xml);
	}

	@Test
	void excelHasTitleHeaderRowsAndTypedCells() throws Exception {
		JSONArray rows = JSON.parseArray("[{'a':'s','b':1.5,'c':true}]");
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		// The title fills a merged first row over the three columns, then come the headers, then
		// data whose cells keep string, number and boolean types.
		FileProcessorUtils.exportExcel("xls", "a=A,b=B,c=C", "Title", rows, os);
		Sheet sheet = WorkbookFactory.create(new ByteArrayInputStream(os.toByteArray())).getSheetAt(0);
		assertEquals("Title | A B C | s 1.5 TRUE", cells(sheet));
		assertEquals("A1:C1", sheet.getMergedRegion(0).formatAsString());
		Row data = sheet.getRow(2);
		assertEquals(Arrays.asList(CellType.STRING, CellType.NUMERIC, CellType.BOOLEAN),
				Arrays.asList(data.getCell(0).getCellTypeEnum(), data.getCell(1).getCellTypeEnum(), data.getCell(2).getCellTypeEnum()));

		os = new ByteArrayOutputStream();
		// Sales@Q1 gives a two-level header with Sales above Q1. Name, with one level, is merged
		// down A1:A2, and a null title writes no title row.
		FileProcessorUtils.exportExcel("xlsx", "a=Name,b=Sales@Q1", null, JSON.parseArray("[{'a':'x','b':2}]"), os);
		sheet = WorkbookFactory.create(new ByteArrayInputStream(os.toByteArray())).getSheetAt(0);
		assertEquals("Name Sales |  Q1 | x 2", cells(sheet));
		assertEquals("A1:A2", sheet.getMergedRegion(0).formatAsString());

		os = new ByteArrayOutputStream();
		// With two sub-headers, only the data row is checked.
		FileProcessorUtils.exportExcel("xlsx", "a=Name,b=Sales@Q1|Q2", null, JSON.parseArray("[{'a':'x','b':2}]"), os);
		sheet = WorkbookFactory.create(new ByteArrayInputStream(os.toByteArray())).getSheetAt(0);
		assertTrue(cells(sheet).endsWith(" | x 2"));

		assertThrows(IOException.class, () -> FileProcessorUtils.exportExcel("pdf", "a=A", null, rows, new ByteArrayOutputStream()));
	}

	/**
	 * Joins rows with | and cells with spaces, each shown as DataFormatter shows it, so a missing
	 * cell comes out empty.
	 */
	static String cells(Sheet sheet) {
		StringBuilder sb = new StringBuilder();
		for (Row r : sheet) {
			sb.append(sb.length() > 0 ? " | " : "");
			for (int i = 0; i < r.getLastCellNum(); i++) {
				sb.append(i > 0 ? " " : "").append(new DataFormatter().formatCellValue(r.getCell(i)));
			}
		}
		return sb.toString();
	}
}
