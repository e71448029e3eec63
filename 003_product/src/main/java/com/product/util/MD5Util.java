/*
 * Singleton helper that hashes text with MD5 over its UTF-8 bytes.
 */
package com.product.util;

import java.nio.charset.StandardCharsets;

import org.springframework.util.DigestUtils;

public class MD5Util {

	private static final MD5Util instance = new MD5Util();

	private MD5Util() {
	}

	public static MD5Util getInstance() {
		return instance;
	}

	/**
	 * 32位小写十六进制MD5(UTF-8)
	 */
	public String md5(String text) {
		// A null text throws NullPointerException from getBytes.
		return DigestUtils.md5DigestAsHex(text.getBytes(StandardCharsets.UTF_8));
	}
}
