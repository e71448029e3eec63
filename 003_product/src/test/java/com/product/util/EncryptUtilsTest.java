/*
 * Exercises EncryptUtils: a character codec and a Base64 pair that must each round-trip, two
 * string reversal helpers, and the password checks. The checks return true or throw an exception
 * whose message names the rule that was broken. The language-aware checks read their messages from
 * the message files that BaseConfiger loads first.
 */
package com.product.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.product.config.BaseConfiger;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

/** EncryptUtils: substitution codec, Base64, stack reversal and the password rules. */
class EncryptUtilsTest {

	/**
	 * Returns the message of the exception that the call must throw.
	 */
	static String error(Executable call) {
		return assertThrows(Exception.class, call).getMessage();
	}

	@Test
	void encoderDecoderAndBase64RoundTrip() {
		// Letters and digits are mapped, and the hyphen passes through.
		assertEquals("0pq-Lz", EncryptUtils.encoder("Abc-09"));
		assertEquals("Abc-09", EncryptUtils.decoder("0pq-Lz"));
		assertEquals("6K645Y+v6K+BIGFiYw==", EncryptUtils.encoderBase64("许可证 abc"));
		assertEquals("许可证 abc", EncryptUtils.decoderBase64("6K645Y+v6K+BIGFiYw=="));
	}

	@Test
	void reversalByStackAndByGroups() {
		assertEquals("fedcba", EncryptUtils.reverseByStack("abcdef"));
		// Groups of 2 are reversed as blocks with their letters kept in order: ab cd ef becomes ef
		// cd ab, and applying it again restores the input.
		assertEquals("efcdab", EncryptUtils.reverseEncoderByStack("abcdef", 2));
		assertEquals("abcdef", EncryptUtils.reverseEncoderByStack("efcdab", 2));
		// Size 0 reverses every character, as reverseByStack does.
		assertEquals("fedcba", EncryptUtils.reverseEncoderByStack("abcdef", 0));
		assertEquals("cba", EncryptUtils.reverseEncoderByStack("abc", 5));
	}

	@Test
	void passwordRules() throws Exception {
		assertTrue(EncryptUtils.ruler("Ax7#Kq2m"));
		assertTrue(EncryptUtils.ruler(""));
		// Three rising lowercase letters fail, while a run of two, as ba in Kba1!Zxq, passes.
		assertEquals("校验规则:连续小写字符 连续增加:3 连续减少:0 连续重复:0", error(() -> EncryptUtils.ruler("Zabc1")));
		assertEquals("校验规则:连续小写字符 连续增加:0 连续减少:3 连续重复:0", error(() -> EncryptUtils.ruler("Zcba1")));
		assertEquals("校验规则:连续小写字符 连续增加:3 连续减少:0 连续重复:0", error(() -> EncryptUtils.ruler("Zxabc1")));
		assertTrue(EncryptUtils.ruler("Kba1!Zxq"));
		assertEquals("校验规则:连续小写字符 连续增加:0 连续减少:0 连续重复:3", error(() -> EncryptUtils.ruler("Xaaa1")));
		// qwe runs along a keyboard row, and qaz runs down a column.
		assertEquals("校验规则:键盘横向连续字符 连续增加:3 连续减少:0 连续重复:0", error(() -> EncryptUtils.ruler("Zqwe1")));
		assertEquals("校验规则:键盘纵向连续字符 连续增加:3 连续减少:0 连续重复:0", error(() -> EncryptUtils.ruler("Zqaz1")));
		assertEquals("校验规则:不满足同时包含(大写、小写、数字、特殊字符)", error(() -> EncryptUtils.ruler("ax")));
	}

	@Test
	void passwordRulesWithLanguageUseTheMessageFile() throws Exception {
		new BaseConfiger().onMessageSourceHelper();
		assertTrue(EncryptUtils.ruler("Ab1#Cd2$", "zh_CN"));
		// Four characters fall below the minimum of 8.
		assertEquals("校验规则:密码长度要求最少8位", error(() -> EncryptUtils.ruler("Ab1#", "zh_CN")));
		// Three repeated digits, 222, break the repeat rule.
		assertEquals("新密碼不能使用多於: 3 個 重覆數字", error(() -> EncryptUtils.ruler("Ab1#Cd222$", "zh_CN")));
		assertEquals("新密碼不能使用多於: 3 個 重覆字母", error(() -> EncryptUtils.ruler("Ab1#xaaa2", "zh_CN")));
		assertEquals("校验规则:不满足同时包含(字母、数字、特殊字符)", error(() -> EncryptUtils.ruler("Abcdefgh1", "zh_CN")));
	}
}
