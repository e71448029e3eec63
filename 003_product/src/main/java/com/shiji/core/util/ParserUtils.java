package com.shiji.core.util;

import java.util.Map;

/**
 * 占位符解析
 */
public class ParserUtils {

	private ParserUtils() {
	}

	/**
	 * 将text中的 open+key+close 占位符替换为values中的值(未知的key保持原样)
	 */
	public static String parseNameHolder(String open, String close, String text, Map<String, String> values) {
		StringBuilder out = new StringBuilder();
		int from = 0;
		int start;
		while ((start = text.indexOf(open, from)) >= 0) {
			int end = text.indexOf(close, start + open.length());
			if (end < 0) {
				break;
			}
			String key = text.substring(start + open.length(), end);
			out.append(text, from, start);
			out.append(values.containsKey(key) ? values.get(key) : text.substring(start, end + close.length()));
			from = end + close.length();
		}
		out.append(text.substring(from));
		return out.toString();
	}
}
