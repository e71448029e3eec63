/*
 * Helpers for web responses: they flatten service results into plain JSON trees that keep large
 * longs exact for JavaScript, find the innermost exception message, and build a
 * Content-Disposition header for downloads.
 */
package com.product.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.parser.Feature;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.alibaba.fastjson.serializer.ValueFilter;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;

import javax.ws.rs.core.HttpHeaders;

public class Utils {

	// 超出JavaScript安全整数范围的Long在前端会丢失精度
	private static final long MAX_SAFE_INTEGER = 9007199254740991L;

	/**
	 * For example, 9007199254740992 becomes a string while 12345 stays a number; the absolute
	 * value makes large negative longs convert too.
	 */
	private static final ValueFilter LONG_TO_STRING = new ValueFilter() {
		public Object process(Object object, String name, Object value) {
			if (value instanceof Long && Math.abs((Long) value) > MAX_SAFE_INTEGER) {
				return value.toString();
			}
			return value;
		}
	};

	/**
	 * 将服务返回结果转为普通JSON结构: 不含循环引用($ref),64位ID转为字符串
	 */
	public static Object toNormalJSONObject(Object object) {
		// OrderedField parses objects into insertion-ordered maps, so the serialized field order
		// is kept in the result.
		return JSON.parse(JSON.toJSONString(object, LONG_TO_STRING, SerializerFeature.DisableCircularReferenceDetect),
				Feature.OrderedField);
	}

	/**
	 * 取最内层异常的信息
	 */
	public static String getLastExceptionMessage(Throwable e) {
		Throwable last = e;
		while (last.getCause() != null) {// InvocationTargetException.getCause()为目标异常
			last = last.getCause();
		}
		// When the innermost message is null, it falls back to toString, which at least gives the
		// exception's class name.
		return last.getMessage() != null ? last.getMessage() : last.toString();
	}

	/**
	 * 按浏览器生成下载文件名的Content-Disposition
	 */
	public static String builderContentDispositionFileName(HttpHeaders headers, String filename) {
		// URLEncoder writes spaces as "+", so they are replaced with %20 to keep the name fully
		// percent-encoded; for example, "a b.txt" becomes a%20b.txt.
		String encoded = URLEncoder.encode(filename, StandardCharsets.UTF_8).replace("+", "%20");
		List<String> agents = headers.getRequestHeader("User-Agent");
		// A missing or empty User-Agent header counts as an empty agent and gets the plain
		// filename form.
		String agent = agents == null || agents.isEmpty() ? "" : agents.get(0);
		// Firefox gets the filename* form, which declares the UTF-8 charset explicitly.
		if (agent.contains("Firefox")) {
			return "attachment; filename*=UTF-8''" + encoded;
		}
		return "attachment; filename=" + encoded;
	}
}
