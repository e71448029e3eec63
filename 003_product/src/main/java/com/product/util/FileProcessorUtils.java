/*
 * Turns tabular input into row maps and JSON records into downloadable files. The parse methods
 * read Excel sheets, GBK text streams or a plain text string and build one map per row, keyed by
 * field names given by position. exportFile gathers records from a REST endpoint, either page by
 * page or as a flattened tree, and hands them to one writer per format: xls/xlsx, txt, json, csv,
 * html or xml. Each writer takes a column list of comma-separated "code=name" pairs, where the
 * code picks the record key and the name labels the column. Every writer flushes and closes the
 * stream it is given. zip wraps a single stream as one zip entry.
 */
package com.product.util;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintStream;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.DateUtil;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.XMLWriter;
import org.springframework.util.StringUtils;

/**
 * 
 * 功能：文件处理工具类<br>
 *
 */
public class FileProcessorUtils {

	/**
	 * Reads every setting from the JSON and dispatches on "type" ("excel", "txt" or "plain"). A
	 * missing sheetIndex or startRow counts as 0, and a null endRow means no upper bound. The type
	 * must be present, since equals is called on it. An unrecognised type returns null.
	 */
	public static List<Map<String, Object>> parseFile(JSONObject jsonparam, InputStream in) throws Exception {
		String type = jsonparam.getString("type");
		String cols = jsonparam.getString("cols");
		int sheetIndex = jsonparam.getIntValue("sheetIndex");
		int startRow = jsonparam.getIntValue("startRow");
		Integer endRow = jsonparam.getInteger("endRow");
		// The separator goes to String.split, so it is read as a regular expression.
		String separator = (jsonparam.getString("separator") == null) ? "\t" : jsonparam.getString("separator");
		String content = jsonparam.getString("content");
		List<Map<String, Object>> result = null;
		// The checks are separate ifs, but the type values differ, so at most one of them assigns
		// the result.
		if (type.equals("excel")) {
			result = parseExcel(cols, sheetIndex, startRow, endRow, in);
		}
		if (type.equals("txt")) {
			result = parseTxt(cols, separator, startRow, endRow, in);
		}
		if (type.equals("plain")) {
			result = parsePlain(content, separator, startRow, endRow);
		}
		return result;
	}

	/**
	 * Plain-text variant with no stream. It ignores type and cols, so the field names always come
	 * from the first line of content, and startRow must be at least 1.
	 */
	public static List<Map<String, Object>> parseFile(JSONObject jsonparam) throws Exception {
		int startRow = jsonparam.getIntValue("startRow");
		Integer endRow = jsonparam.getInteger("endRow");
		String separator = (jsonparam.getString("separator") == null) ? "\t" : jsonparam.getString("separator");
		String content = jsonparam.getString("content");
		return parsePlain(content, separator, startRow, endRow);
	}

	private static List<Map<String, Object>> parseExcel(String cols, int sheetIndex, int startRow, Integer endRow, InputStream in) throws Exception {
		System.out.println("解析excel文件FileProcessorUtils.entry");
		List<Map<String, Object>> result = new ArrayList();
		try {
			// WorkbookFactory detects from the stream content whether it is an xls or xlsx
			// workbook.
			Workbook wb = WorkbookFactory.create(in);
			Sheet sheet = wb.getSheetAt(sheetIndex);
			String[] fieldArr = cols.split(",");
			Map<String, Object> dataMap = null;
			Row row = null;
			Cell cell = null;
			int lastRowNum = sheet.getLastRowNum();
			int currentRowNum = 0;
			while (currentRowNum <= lastRowNum) {
				if (currentRowNum < startRow) {
					currentRowNum++;
					continue;
				}
				// endRow is inclusive: startRow 1 and endRow 3 read rows 1, 2 and 3.
				if ((endRow != null) && (currentRowNum > endRow.intValue())) break;
				row = sheet.getRow(currentRowNum);
				if (row == null) {
					currentRowNum++;
					continue;
				}
				// split drops trailing empty strings, so fieldArr is empty only when cols is made
				// only of commas. In that case no rows are read.
				if (fieldArr.length == 0) {
					break;
				}
				dataMap = new HashMap();
				for (int i = 0; i < fieldArr.length; i++) {
					if (!fieldArr[i].equals("<none>")) if (i >= row.getLastCellNum()) {
						dataMap.put(fieldArr[i], null);
					} else {
						cell = row.getCell(i);
						Object value = null;
						if (cell == null) {
							dataMap.put(fieldArr[i], value);
						} else {
							// Formula and blank cells fall to the default and become an empty
							// string. Error cells get a fixed text marker, and booleans are kept
							// as Boolean objects.
							switch (cell.getCellType()) {
							case Cell.CELL_TYPE_NUMERIC:
								if (DateUtil.isCellDateFormatted(cell)) {
									SimpleDateFormat sdf = new SimpleDateFormat(
											"yyyy-MM-dd HH:mm:ss");

									value = sdf.format(DateUtil.getJavaDate(cell.getNumericCellValue())).toString();
								} else {
									// Non-date numbers become text with at most four decimals and
									// no trailing zeros, e.g. 3.14159265 gives "3.1416" and 42.0
									// gives "42".
									value = new DecimalFormat("#.####").format(cell
											.getNumericCellValue());
								}
								break;
							case Cell.CELL_TYPE_STRING:
								value = cell.getStringCellValue();
								break;
							case Cell.CELL_TYPE_BOOLEAN:
								value = Boolean.valueOf(cell.getBooleanCellValue());
								break;
							case Cell.CELL_TYPE_ERROR:
								value = "非法字符";
								break;
							default:
								value = "";
							}
							dataMap.put(fieldArr[i], value);
						}
					}
				}
				// Every existing row in range adds a map, even when all its cells are empty.
				result.add(dataMap);

				currentRowNum++;
			}
		} catch (Exception e) {
			throw new Exception("解析excel文件内容出错：" + e.getMessage());
		}
		return result;
	}

	private static List<Map<String, Object>> parseTxt(String cols, String separator, int startRow, Integer endRow, InputStream in) throws Exception {
		List<Map<String, Object>> result = new ArrayList();
		BufferedReader reader = null;
		String charset = "gbk";
		try {
			Map<String, Object> dataMap = null;
			reader = new BufferedReader(new InputStreamReader(in, charset));
			String lineStr = null;
			int currentRow = -1;
			while ((lineStr = reader.readLine()) != null) {
				currentRow++;

				if (currentRow < startRow) {
					continue;
				}
				if ((endRow != null) && (currentRow > endRow.intValue())) {
					break;
				}
				// cols is split again for every line, which gives the same array each time.
				String[] fieldArr = cols.split(",");
				String[] valueArr = lineStr.split(separator);
				if (fieldArr.length == 0) {
					break;
				}
				dataMap = new HashMap();
				for (int i = 0; i < fieldArr.length; i++) {
					// This test equals i >= valueArr.length, so fields past the end of a short
					// line map to null.
					if (!fieldArr[i].equals("<none>")) if (i > valueArr.length - 1) {
						dataMap.put(fieldArr[i], null);
					} else {
						dataMap.put(fieldArr[i], valueArr[i]);
					}
				}
				result.add(dataMap);
			}
			return result;
		} catch (Exception e) {
			throw new Exception("解析文本文件内容出错：" + e.getMessage());
		} finally {
			try {
				// Closing the reader also closes the caller's stream.
				reader.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * The first line of content always supplies the field names, split by the separator. startRow
	 * 0 is rejected because the header line would then also be read as data. Example: content
	 * "id\tname\n1\ta" with startRow 1 returns one map, {id=1, name=a}.
	 */
	private static List<Map<String, Object>> parsePlain(String content, String separator, int startRow, Integer endRow) throws Exception {
		if (startRow == 0) {
			throw new Exception("列标题缺失");
		}
		String charset = "gbk";
		List<Map<String, Object>> result = new ArrayList();
		// The string is encoded to GBK and decoded back. Characters GBK cannot represent turn into
		// '?'. A null content fails here, before the try, so that exception reaches the caller.
		InputStream in = new ByteArrayInputStream(content.getBytes(charset));
		BufferedReader reader = null;
		try {
			Map<String, Object> dataMap = null;
			reader = new BufferedReader(new InputStreamReader(in, charset));
			String lineStr = null;
			int currentRow = -1;

			boolean isHeadLine = false;
			String[] fieldArr = null;
			while ((lineStr = reader.readLine()) != null) {
				currentRow++;
				if (!isHeadLine) {
					isHeadLine = true;
					fieldArr = lineStr.split(separator);
				}
				if (currentRow < startRow) {
					continue;
				}

				if ((endRow != null) && (currentRow > endRow.intValue())) {
					break;
				}
				String[] valueArr = lineStr.split(separator);
				// An empty or separator-only header line leaves no field names, which ends
				// reading.
				if (fieldArr.length == 0) {
					break;
				}
				dataMap = new HashMap();
				for (int i = 0; i < fieldArr.length; i++) {
					if (!fieldArr[i].equals("<none>")) if (i > valueArr.length - 1) {
						dataMap.put(fieldArr[i], null);
					} else {
						dataMap.put(fieldArr[i], valueArr[i]);
					}
				}
				result.add(dataMap);
			}
			return result;
		} catch (Exception e) {
			// on a parse error the rows read so far are returned
		} finally {
			try {
				reader.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return result;
	}

	/**
	 * Collects all records into allDataList, then writes them in the format named by type. With
	 * istree "1", a single POST is made and the array under tname is flattened by its childname
	 * children. Otherwise the request is paged. A non-"0" returncode throws an Exception whose
	 * message is the response's data, cast to String. An unrecognised type writes nothing and
	 * leaves os open.
	 */
	public static void exportFile(String type, String url, String jsonparam, String cols, String tname, String header, String istree, String childname, OutputStream os)
			throws Exception {
		JSONObject jsonParam = JSONObject.parseObject(jsonparam);
		int pageNo = 1;
		int pageSize = 10000;
		JSONArray allDataList = new JSONArray();
		boolean hasNext = true;
		if ((istree != null) && (istree.equals("1"))) {
			String respone = RestUtils.doPost(url, jsonparam);
			JSONObject result = JSONObject.parseObject(respone);
			Object data = result.get("data");
			String returncode = result.getString("returncode");
			if ((returncode != null) && (!returncode.equals("0"))) {
				throw new Exception((String) data);
			}
			JSONArray dataList = ((JSONObject) data).getJSONArray(tname);
			fillTreeDataToList(dataList, childname, allDataList);
		} else {
			// Only the presence of total_results is checked, never its value, so paging ends on
			// the first empty or missing page. Example: 25000 records come back as pages of 10000,
			// 10000 and 5000, and the empty page 4 stops the loop.
			while (hasNext) {
				jsonParam.put("page_no", Integer.valueOf(pageNo));
				jsonParam.put("page_size", Integer.valueOf(pageSize));
				// The request body is rebuilt from jsonParam each time, so the caller's fields are
				// kept while page_no and page_size change.
				jsonparam = jsonParam.toJSONString();
				String respone = RestUtils.doPost(url, jsonparam);
				JSONObject result = JSONObject.parseObject(respone);
				Object data = result.get("data");
				String returncode = result.getString("returncode");
				if ((returncode != null) && (!returncode.equals("0"))) {
					throw new Exception((String) data);
				}
				JSONArray dataList = ((JSONObject) data).getJSONArray(tname);
				Object total_results = ((JSONObject) data).get("total_results");
				if ((dataList == null) || (dataList.isEmpty())) {
					hasNext = false;
				} else {
					allDataList.addAll(dataList);
					if (total_results == null) {
						hasNext = false;
					} else {
						pageNo++;
					}
				}
			}
		}
		// Type names are matched case-sensitively.
		if ((type.equals("xls")) || (type.equals("xlsx"))) {
			exportExcel(type, cols, header, allDataList, os);
		} else if (type.equals("txt")) {
			exportTxt(cols, allDataList, os);
		} else if (type.equals("json")) {
			exportJson(allDataList, os);
		} else if (type.equals("csv")) {
			exportCsv(cols, allDataList, os);
		} else if (type.equals("html")) {
			exportHtml(cols, allDataList, os);
		} else if (type.equals("xml")) {
			exportXml(cols, tname, allDataList, os);
		}
	}

	/**
	 * Depth-first, pre-order: each node is appended before its children, e.g. A{children:[B,C]}
	 * gives A, B, C. Children also stay inside their parent object. A node with no childname array
	 * gets null, which ends that branch.
	 */
	private static void fillTreeDataToList(JSONArray dataList, String childname, JSONArray allDataList) {
		if (dataList != null) {
			for (Object obj : dataList) {
				JSONObject jsonobj = (JSONObject) obj;
				JSONArray children = jsonobj.getJSONArray(childname);
				allDataList.add(jsonobj);
				fillTreeDataToList(children, childname, allDataList);
			}
		}
	}

	/**
	 * xls uses HSSFWorkbook, whose sheets hold at most 65536 rows, and xlsx uses XSSFWorkbook. An
	 * unsupported type throws before os is touched. Once writing starts, os is flushed and closed
	 * even if the write fails.
	 */
	public static void exportExcel(String type, String cols, String header, JSONArray result, OutputStream os) throws IOException {
		Workbook wb = null;
		if (type.equals("xls")) {
			wb = new HSSFWorkbook();
		} else if (type.equals("xlsx")) {
			wb = new XSSFWorkbook();
		} else {
			throw new IOException("不支持文件类型");
		}
		writeExcel(wb, result, cols, header);
		try {
			wb.write(os);
		} finally {
			os.flush();
			os.close();
		}
	}

	/**
	 * Writes a tab-separated header of display names, then one tab-separated line per record, with
	 * CRLF line endings. Null values become empty fields. Every cols entry must contain "=".
	 * Example: cols "id=ID,nm=Name" and record {id:1,nm:"a"} give "ID\tName\r\n1\ta\r\n". The
	 * bytes use the platform default charset.
	 */
	private static void exportTxt(String cols, JSONArray result, OutputStream os) throws IOException {
		StringBuffer buf = new StringBuffer();
		String[] headArr = cols.split(",");
		int totalColsNum = headArr.length;
		String[] codeArr = new String[totalColsNum];
		String[] nameArr = new String[totalColsNum];
		// isAppend puts the tab before every field except the first on each line.
		boolean isAppend = false;
		for (int j = 0; j < totalColsNum; j++) {
			String[] codeNameArr = headArr[j].split("=");
			codeArr[j] = codeNameArr[0];
			nameArr[j] = codeNameArr[1];
			if (isAppend)
				buf.append("\t");
			else {
				isAppend = true;
			}
			buf.append(nameArr[j]);
		}
		buf.append("\r\n");
		if ((result != null) && (!result.isEmpty())) {
			for (Object o : result) {
				isAppend = false;
				JSONObject jo = (JSONObject) o;
				for (int i = 0; i < totalColsNum; i++) {
					Object value = jo.get(codeArr[i]);
					if (isAppend)
						buf.append("\t");
					else {
						isAppend = true;
					}
					if (value != null)
						buf.append(value);
					else {
						buf.append("");
					}
				}
				buf.append("\r\n");
			}
		}
		try {
			os.write(buf.toString().getBytes());
		} finally {
			os.flush();
			os.close();
		}
	}

	/**
	 * Serialises the whole array at once. A null or empty list writes zero bytes rather than "[]".
	 */
	private static void exportJson(JSONArray result, OutputStream os) throws IOException {
		StringBuffer buf = new StringBuffer();
		if ((result != null) && (!result.isEmpty())) {
			buf.append(result.toJSONString());
		}
		try {
			os.write(buf.toString().getBytes());
		} finally {
			os.flush();
			os.close();
		}
	}

	/**
	 * GBK text with comma-separated header names and rows that end in "\r" only. Every value is
	 * followed by a tab before the next comma, e.g. record {id:1,nm:"a"} gives "1\t,a\t\r".
	 * Closing the writer through the 1024-character buffer is what pushes the text into os.
	 */
	private static void exportCsv(String cols, JSONArray result, OutputStream os) throws IOException {
		String charset = "gbk";
		String[] headArr = cols.split(",");
		int totalColsNum = headArr.length;
		String[] codeArr = new String[totalColsNum];
		String[] nameArr = new String[totalColsNum];

		BufferedWriter writer = null;
		try {
			writer = new BufferedWriter(new OutputStreamWriter(os, charset), 1024);
			boolean isAppend = false;
			for (int j = 0; j < totalColsNum; j++) {
				String[] codeNameArr = headArr[j].split("=");
				codeArr[j] = codeNameArr[0];
				nameArr[j] = codeNameArr[1];
				if (isAppend)
					writer.append(",");
				else {
					isAppend = true;
				}
				writer.append(nameArr[j]);
			}
			writer.append("\r");
			if ((result != null) && (!result.isEmpty())) {
				for (Object o : result) {
					JSONObject jo = (JSONObject) o;
					isAppend = false;
					for (int i = 0; i < totalColsNum; i++) {
						String value = jo.getString(codeArr[i]);
						if (isAppend)
							writer.append(",");
						else {
							isAppend = true;
						}
						writer.append(value).append("\t");
					}
					writer.append("\r");
				}
			}
		} finally {
			if (writer != null) {
				writer.flush();
				writer.close();
			}
			os.flush();
			os.close();
		}
	}

	/**
	 * Builds a bordered HTML table. The header cells are the escaped display names, then one row
	 * follows per record. Numbers are right-aligned and appended without escaping. Strings that
	 * parse as a date-time are centred, and other values are escaped and left-aligned. The page
	 * goes out through a PrintStream, and println adds a final line terminator.
	 */
	private static void exportHtml(String cols, JSONArray result, OutputStream os) throws IOException {
		StringBuffer buf = new StringBuffer();
		buf.append("<html>\r\n");
		buf.append("	<head>\r\n");
		buf.append("		<meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\">\r\n");
		buf.append("		<title>导出内容</title>\r\n");
		buf.append("	</head>\r\n");
		buf.append("	<body>\r\n");
		buf.append("		<table border=\"1\" align=\"center\" cellpadding=\"4\" cellspacing=\"0\" style=\"font-size:13px\">\r\n");

		String[] headArr = cols.split(",");
		int totalColsNum = headArr.length;
		String[] codeArr = new String[totalColsNum];
		String[] nameArr = new String[totalColsNum];
		buf.append("			<tr>\r\n");
		for (int j = 0; j < totalColsNum; j++) {
			String[] codeNameArr = headArr[j].split("=");
			codeArr[j] = codeNameArr[0];
			nameArr[j] = codeNameArr[1];
			buf.append("				<th>").append(escapeHtml(nameArr[j])).append("</th>\r\n");
		}
		buf.append("			</tr>\r\n");
		if ((result != null) && (!result.isEmpty())) {
			for (Object o : result) {
				JSONObject jo = (JSONObject) o;
				buf.append("			<tr>\r\n");
				for (int i = 0; i < totalColsNum; i++) {
					Object value = jo.get(codeArr[i]);
					if ((value instanceof Number)) {
						buf.append("				<td align=\"right\">").append(value);
					} else if ((value instanceof String)) {
						// parse only needs a matching prefix, so a string that starts with the
						// full "yyyy-MM-dd HH:mm:ss" pattern is centred even if text follows it.
						// Anything else throws, and the catch writes it as a plain cell.
						DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
						try {
							df.parse((String) value);
							buf.append("				<td align=\"center\">").append(escapeHtml(value));
						} catch (Exception ex) {
							buf.append("				<td>").append(escapeHtml(value));
						}

					} else if (value != null)
						buf.append("				<td>").append(escapeHtml(value));
					else {
						buf.append("				<td>").append("");
					}
					buf.append("</td>\r\n");
				}
				buf.append("			</tr>\r\n");
			}
		}

		buf.append("		</table>\r\n");
		buf.append("	</body>\r\n");
		buf.append("</html>");
		try {
			PrintStream ps = new PrintStream(os);
			ps.println(buf);
		} finally {
			os.flush();
			os.close();
		}
	}

	/**
	 * Replaces the five HTML-special characters with entities, e.g. a<b & "c" becomes a&lt;b &amp;
	 * &quot;c&quot;. String.valueOf turns null into "null", so callers check for null first.
	 */
	private static String escapeHtml(Object value) {
		String s = String.valueOf(value);
		StringBuilder sb = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
			case '<':
				sb.append("&lt;");
				break;
			case '>':
				sb.append("&gt;");
				break;
			case '&':
				sb.append("&amp;");
				break;
			case '"':
				sb.append("&quot;");
				break;
			case '\'':
				sb.append("&#39;");
				break;
			default:
				sb.append(c);
			}
		}
		return sb.toString();
	}

	/**
	 * Builds a "data" root with one tname element per record. Inside each, one child element per
	 * column is named by the display name from cols and holds the value as text, or empty text for
	 * null. Because display names become element names, they must be legal XML names. The output
	 * is pretty-printed with text escaping turned on.
	 */
	private static void exportXml(String cols, String tname, JSONArray result, OutputStream os) throws IOException {
		Document doc = DocumentHelper.createDocument();
		Element rootEle = doc.addElement("data");
		Element childEle = null;
		Element sonEle = null;
		String[] headArr = cols.split(",");
		int totalColsNum = headArr.length;
		String[] codeArr = new String[totalColsNum];
		String[] nameArr = new String[totalColsNum];
		for (int j = 0; j < totalColsNum; j++) {
			String[] codeNameArr = headArr[j].split("=");
			codeArr[j] = codeNameArr[0];
			nameArr[j] = codeNameArr[1];
		}
		if ((result != null) && (!result.isEmpty())) {
			for (Object o : result) {
				JSONObject jo = (JSONObject) o;
				childEle = rootEle.addElement(tname);
				for (int i = 0; i < totalColsNum; i++) {
					String value = jo.getString(codeArr[i]);
					sonEle = childEle.addElement(nameArr[i]);
					if (value != null)
						sonEle.setText(value);
					else {
						sonEle.setText("");
					}
				}
			}
		}
		XMLWriter writer = null;
		try {
			writer = new XMLWriter(os, OutputFormat.createPrettyPrint());
			writer.setEscapeText(true);
			writer.write(doc);
		} finally {
			if (writer != null) {
				writer.flush();
				writer.close();
			}
			os.flush();
			os.close();
		}
	}

	/**
	 * Writes one entry named filename and copies the input into it in 2 KB chunks. Closing zipOut
	 * writes the zip's end record and also closes os. The input is closed through bis.
	 */
	public static void zip(String filename, OutputStream os, InputStream in) throws IOException {
		BufferedInputStream bis = new BufferedInputStream(in);

		ZipOutputStream zipOut = new ZipOutputStream(os);

		ZipEntry entry = new ZipEntry(filename);
		zipOut.putNextEntry(entry);

		byte[] buff = new byte[2048];
		int size;
		while ((size = bis.read(buff, 0, buff.length)) != -1) {
			zipOut.write(buff, 0, size);
		}
		bis.close();

		zipOut.flush();
		zipOut.closeEntry();
		zipOut.close();
	}

	/**
	 * Creates "Sheet1" and two styles: a 16pt bold style for the optional title row and a bold,
	 * centred style for column headers. If cols contains any of "@", "#", "|" or ".", the
	 * multi-row header layout of writeCustomTimeRangeDataLine is used. Otherwise it is a single
	 * header row with one cell per column.
	 */
	private static void writeExcel(Workbook wb, JSONArray result, String cols, String header) {
		int sheetNo = 1;
		Sheet sheet = wb.createSheet("Sheet" + sheetNo);
		sheet.setDefaultColumnWidth(15);
		Font headFont = wb.createFont();
		headFont.setBoldweight(Font.BOLDWEIGHT_BOLD);
		headFont.setFontHeightInPoints((short) 16);

		Font titleFont = wb.createFont();
		titleFont.setBoldweight(Font.BOLDWEIGHT_BOLD);
		String[] headArr = cols.split(",");
		int startRow = 0;

		CellStyle headStyle = wb.createCellStyle();
		headStyle.setVerticalAlignment(CellStyle.VERTICAL_CENTER);
		headStyle.setFont(headFont);

		CellStyle titleStyle = wb.createCellStyle();
		titleStyle.setAlignment(CellStyle.ALIGN_CENTER);
		titleStyle.setVerticalAlignment(CellStyle.VERTICAL_CENTER);
		titleStyle.setFont(titleFont);

		if ((cols.contains("@")) || (cols.contains("#")) || (cols.contains("|")) || (cols.contains("."))) {
			startRow = writeCustomHeadLine(header, sheet, headArr, startRow, headStyle);

			writeCustomTimeRangeDataLine(wb, result, sheetNo, sheet, headArr, startRow, titleStyle, header);
		} else {
			startRow = writeHeadLine(header, sheet, headArr, startRow, headStyle);

			writeDataLine(wb, result, sheetNo, sheet, headArr, startRow, titleStyle);
		}
	}

	/**
	 * If header is non-empty, writes it into column 0 of startRow, merges that row across all
	 * columns and returns the next row index. An empty header writes nothing and returns startRow
	 * unchanged.
	 */
	private static int writeHeadLine(String header, Sheet sheet, String[] headArr, int startRow, CellStyle headStyle) {
		if (!StringUtils.isEmpty(header)) {
			Row row = sheet.createRow(startRow);
			Cell cell = row.createCell(0);
			cell.setCellValue(header);
			cell.setCellStyle(headStyle);

			CellRangeAddress mergedRegion = new CellRangeAddress(startRow, startRow, 0, headArr.length - 1);

			sheet.addMergedRegion(mergedRegion);
			startRow++;
		}
		return startRow;
	}

	/**
	 * Writes the display-name header row, then one row per record, with values looked up by code
	 * and typed by setCell. 65536 is the xls row limit. When the row counter reaches a multiple of
	 * it, writing moves to a new sheet ("Sheet2", and so on) at row 0, with no header. Example:
	 * with a title, the header is row 1 and data fills rows 2 to 65535, so Sheet1 holds 65534
	 * records.
	 */
	private static void writeDataLine(Workbook wb, JSONArray result, int sheetNo, Sheet sheet, String[] headArr, int startRow, CellStyle titleStyle) {
		Cell cell = null;
		int totalColsNum = headArr.length;
		Row row = sheet.createRow(startRow);
		String[] codeArr = new String[totalColsNum];
		for (int j = 0; j < totalColsNum; j++) {
			cell = row.createCell(j);
			String[] codeNameArr = headArr[j].split("=");
			codeArr[j] = codeNameArr[0];
			cell.setCellValue(codeNameArr[1]);
			cell.setCellStyle(titleStyle);
		}

		int maxnum = 65536;
		if ((result != null) && (!result.isEmpty())) {
			startRow++;
			for (Object o : result) {
				JSONObject jo = (JSONObject) o;
				row = sheet.createRow(startRow);
				for (int i = 0; i < totalColsNum; i++) {
					cell = row.createCell(i);
					Object value = jo.get(codeArr[i]);
					setCell(cell, value);
				}
				startRow++;
				if ((startRow > 0) && (startRow % maxnum == 0)) {
					sheetNo++;
					sheet = wb.createSheet("Sheet" + sheetNo);
					sheet.setDefaultColumnWidth(15);
					startRow = 0;
				}
			}
		}
	}

	/**
	 * Same as writeHeadLine but without merging. The title is merged later, only for stacked
	 * headers, once the count of expanded columns is known.
	 */
	private static int writeCustomHeadLine(String header, Sheet sheet, String[] headArr, int startRow, CellStyle headStyle) {
		if (!StringUtils.isEmpty(header)) {
			Row row = sheet.createRow(startRow);
			Cell cell = row.createCell(0);
			cell.setCellValue(header);
			cell.setCellStyle(headStyle);
			startRow++;
		}
		return startRow;
	}

	/**
	 * Reads the extended column syntax. A display name split on "@" stacks header cells down
	 * several rows. A "#prop.field" name adds one header cell per element of the array prop,
	 * labelled by that element's field. "|" places several parts side by side at one level. In the
	 * data, a "prop.field" code writes one cell per array element, and "a|b" writes several cells.
	 * An empty result returns before writing any column header.
	 */
	private static void writeCustomTimeRangeDataLine(Workbook wb, JSONArray result, int sheetNo, Sheet sheet, String[] headArr, int startRow, CellStyle titleStyle, String header) {
		if ((result == null) || (result.isEmpty()))
			return;
		Row row = null;
		Cell cell = null;
		int totalColsNum = headArr.length;
		row = sheet.createRow(startRow);
		String[] codeArr = new String[totalColsNum];

		int oldStartRow = startRow;
		int timeRangeFieldCount = 0;
		int startCol = 0;
		List<Integer> colIndexList = new ArrayList();
		int mergedTitleRowCount = 1;
		for (int j = 0; j < totalColsNum; j++) {
			String[] codeNameArr = headArr[j].split("=");
			codeArr[j] = codeNameArr[0];
			// Each column starts its header stack at the same top row, so stacked cells of
			// different columns share rows.
			startRow = oldStartRow;

			if (codeNameArr[1].contains("@")) {
				String[] splitColNameArr = codeNameArr[1].split("@");
				// Tracks the deepest stack, e.g. "Period@#slots.name" has depth 2.
				if (mergedTitleRowCount < splitColNameArr.length) {
					mergedTitleRowCount = splitColNameArr.length;
				}
				for (String colName : splitColNameArr) {
					// Reuses a row if an earlier column already created it, so its cells stay in
					// place.
					if (sheet.getRow(startRow) == null)
						row = sheet.createRow(startRow);
					else {
						row = sheet.getRow(startRow);
					}
					if (colName.contains("|")) {
						String[] colNameArr = colName.split("\\|");
						JSONArray propDataArr = null;
						for (int p = 0; p < colNameArr.length; p++)
							if (colNameArr[p].startsWith("#")) {
								String col = colNameArr[p].substring(1);
								if (col.contains(".")) {
									// Expanded header labels come from the first record only.
									JSONObject resultData = result.getJSONObject(0);
									String[] propArr = col.split("\\.");
									Object propData = resultData.get(propArr[0]);
									if ((propData != null) && ((propData instanceof JSONArray))) {
										propDataArr = resultData.getJSONArray(propArr[0]);
										if (propDataArr != null)
											for (Object obj : propDataArr) {
												JSONObject o = (JSONObject) obj;
												timeRangeFieldCount++;
												cell = row.createCell(startCol);
												cell.setCellValue(o.getString(propArr[1]));
												cell.setCellStyle(titleStyle);
												startCol++;
											}
									}
								}
							} else {
								cell = row.createCell(startCol);
								cell.setCellValue(colNameArr[p]);
								cell.setCellStyle(titleStyle);
							}
						if (propDataArr != null && propDataArr.size() > 0) {
							// Merges the top header row over the cells just expanded for this
							// part.
							CellRangeAddress mergedRegion = new CellRangeAddress(oldStartRow, oldStartRow, startCol - propDataArr.size(), startCol);

							sheet.addMergedRegion(mergedRegion);
						}
					} else {
						cell = row.createCell(startCol);
						cell.setCellValue(colName);
						cell.setCellStyle(titleStyle);
					}
					startRow++;
				}
			} else if (codeNameArr[1].startsWith("#")) {
				String col = codeNameArr[1].substring(1);
				if (col.contains(".")) {
					JSONObject resultData = result.getJSONObject(0);
					JSONArray propDataArr = null;
					String[] propArr = col.split("\\.");
					Object propData = resultData.get(propArr[0]);
					if ((propData != null) && ((propData instanceof JSONArray))) {
						propDataArr = resultData.getJSONArray(propArr[0]);
						if (propDataArr != null)
							for (Object obj : propDataArr) {
								JSONObject o = (JSONObject) obj;
								timeRangeFieldCount++;
								cell = row.createCell(startCol);
								cell.setCellValue(o.getString(propArr[1]));
								cell.setCellStyle(titleStyle);
								startCol++;
							}
					}
				}
				startRow++;
			} else {
				cell = row.createCell(startCol);
				cell.setCellValue(codeNameArr[1]);
				cell.setCellStyle(titleStyle);

				// Remembers columns with a single-level name so they can be merged down the
				// stacked header later.
				colIndexList.add(Integer.valueOf(startCol));
			}
			startCol++;
		}

		if (mergedTitleRowCount > 1) {
			CellRangeAddress mergedRegion = null;
			for (Integer colIndex : colIndexList) {
				// Each single-level column spans every header row, e.g. depth 2 from row r gives
				// rows r to r+1.
				mergedRegion = new CellRangeAddress(oldStartRow, oldStartRow + mergedTitleRowCount - 1, colIndex.intValue(), colIndex.intValue());

				sheet.addMergedRegion(mergedRegion);
			}

			if (!StringUtils.isEmpty(header)) {
				// The title row sits just above the header. It is merged across the declared
				// columns plus one per expanded array element, since each element adds a column.
				mergedRegion = new CellRangeAddress(oldStartRow - 1, oldStartRow - 1, 0, headArr.length + timeRangeFieldCount - 1);

				sheet.addMergedRegion(mergedRegion);
			}
		}

		// Same 65536-row rollover as writeDataLine: later records go to a new sheet from row 0,
		// without headers.
		int MAX_ROW_NUM = 65536;
		if ((result != null) && (!result.isEmpty())) {
			for (Object o : result) {
				startCol = 0;
				JSONObject jo = (JSONObject) o;
				row = sheet.createRow(startRow);
				Object value = null;
				for (int i = 0; i < totalColsNum; i++)
					if (codeArr[i].contains("|")) {
						String[] codes = codeArr[i].split("\\|");
						for (int p = 0; p < codes.length; p++)
							if (codes[p].contains(".")) {
								String[] propArr = codes[p].split("\\.");
								Object propData = jo.get(propArr[0]);
								if ((propData != null) && ((propData instanceof JSONArray))) {
									JSONArray propDataArr = (JSONArray) propData;
									for (Object obj : propDataArr) {
										JSONObject jsonobj = (JSONObject) obj;
										value = jsonobj.get(propArr[1]);
										cell = row.createCell(startCol);
										setCell(cell, value);
										startCol++;
									}
								}
							} else {
								value = jo.get(codes[p]);

								cell = row.createCell(startCol);
								setCell(cell, value);
								startCol++;
							}
					} else {
						if (codeArr[i].contains(".")) {
							String[] propArr = codeArr[i].split("\\.");
							Object propData = jo.get(propArr[0]);
							if ((propData != null) && ((propData instanceof JSONArray))) {
								JSONArray propDataArr = (JSONArray) propData;
								for (Object obj : propDataArr) {
									JSONObject jsonobj = (JSONObject) obj;
									value = jsonobj.get(propArr[1]);
									cell = row.createCell(startCol);
									setCell(cell, value);
									startCol++;
								}
							}
						} else {
							value = jo.get(codeArr[i]);
							cell = row.createCell(startCol);
							setCell(cell, value);
							startCol++;
						}
					}
				startRow++;
				if ((startRow > 0) && (startRow % MAX_ROW_NUM == 0)) {
					sheetNo++;
					sheet = wb.createSheet("Sheet" + sheetNo);
					sheet.setDefaultColumnWidth(15);
					startRow = 0;
				}
			}

			startCol++;
		}
	}

	/**
	 * Picks the cell value by Java type. Numbers are stored as doubles and strings as text. Dates
	 * are formatted as "yyyy-MM-dd HH:mm:ss" text. Booleans are written as the text "true" or
	 * "false" before their type is set. Null and any other type, such as a nested JSON object,
	 * leave the cell empty.
	 */
	private static void setCell(Cell cell, Object value) {
		if ((value instanceof Number)) {
			cell.setCellValue(((Number) value).doubleValue());
			cell.setCellType(Cell.CELL_TYPE_NUMERIC);
		}
		if ((value instanceof Date)) {
			DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			String date = df.format((Date) value);
			cell.setCellValue(date);
			cell.setCellType(Cell.CELL_TYPE_NUMERIC);
		}
		if ((value instanceof String)) {
			cell.setCellValue((String) value);
			cell.setCellType(Cell.CELL_TYPE_STRING);
		}
		if ((value instanceof Boolean)) {
			cell.setCellValue(value.toString());
			cell.setCellType(Cell.CELL_TYPE_BOOLEAN);
		}
	}

	/**
	 * Prints 6 twice: once inside add and once here after a is reassigned.
	 */
	public static void main(String[] args) {
		int a = 5000;
		a = add(a);
		System.out.println(a);
	}

	/**
	 * Works on a copy of the argument, so the caller sees the new value only through the returned
	 * a + 1.
	 */
	public static int add(int a) {
		a++;
		System.out.println(a);
		return a;
	}
}
