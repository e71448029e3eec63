/*
 * Static helper for placeholder text; the private constructor keeps it from being instantiated.
 */
package com.shiji.core.util;

import java.util.Map;

import org.springframework.util.PropertyPlaceholderHelper;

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
		// With no value separator, "{a:b}" is looked up as the key "a:b". For example, open "{",
		// close "}", text "code {code}" and code=c1 give "code c1".
		return new PropertyPlaceholderHelper(open, close, null, true).replacePlaceholders(text, values::get);
	}
}
