/*
 * Provides static helpers for reversible text scrambling and for password strength checks. The
 * reverse methods rebuild a string by popping characters off stacks, either as a whole or
 * interleaved by a group count. The encoder and decoder pairs replace each character by the
 * character at the same index in a second alphabet. The one-argument forms use the two fixed
 * 62-character tables, which hold the same characters in a different order, so decoder undoes
 * encoder. The Base64 pair converts through UTF-8 bytes. The two ruler methods scan a candidate
 * password against character classes and keyboard orders, throw an Exception naming the first rule
 * broken, and otherwise return true.
 */
package com.product.util;

import com.alibaba.druid.util.StringUtils;
import com.product.language.MessageSourceHelper;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.codec.binary.Base64;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 加解密 穿插 順逆向轉換 類
 *
 */
public class EncryptUtils {
	/**
	 * Named logger, written to only by the localized ruler for debug traces of the language and of
	 * the length failure.
	 */
	private static final Logger loggerEncrypt = LoggerFactory.getLogger("encryptUtilsLogger");
	/**
	 * One codec instance is shared by encoderBase64 and decoderBase64.
	 */
	private static final Base64 base64 = new Base64();
	// 3 個順向計數 , 超過視為容易破解
	private static final int sequenceCount = 3;
	// 2 個交叉組合 , 增加破解難度
	private static final int crossCount = 2;

	// 原始字串1
	private static final String sSource = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
	// 原始字串2
	private static final String sTarget = "012WXhi73ABCDEYZabcdOPQRSTopqrjklmn56stu4UVefgFGHIJKLMN89vwxyz";

	/**
	 * 利用堆疊進行字串反轉
	 * @param encoderText
	 * @return
	 */
	public static String reverseByStack(String encoderText) {
		// Null and empty input come back unchanged.
		if (encoderText == null || encoderText.length() == 0) {
			return encoderText;
		}
		// Every character is pushed, then popped back in index order, which reverses the string:
		// 'abc' becomes 'cba'.
		Stack<Character> strStack = new Stack<Character>();
		char[] chArray = encoderText.toCharArray();

		// 字符推到stack
		for (Character ch : chArray) {
			strStack.push(ch);
		}
		int len = encoderText.length();
		for (int i = 0; i < len; i++) {
			chArray[i] = strStack.pop();
		}
		return new String(chArray);
	}

	/**
	 * 加密長度<=0 或大於字串長度時全部反轉, >0 時依指定數量分組交錯反轉
	 * 利用堆疊進行字串反轉
	 * @param encoderText
	 * @param enCoderLen
	 * @return
	 */
	public static String reverseEncoderByStack(String encoderText, int enCoderLen) {
		if (encoderText == null || encoderText.length() == 0) {
			return encoderText;
		}
		Stack<Character> stackAll = new Stack<Character>();
		List<Stack<Character>> stackList = new ArrayList<Stack<Character>>();

		// A group count longer than the text falls back to a whole-string reversal, the same path
		// that zero and negative counts take.
		if (enCoderLen > encoderText.length()) {
			enCoderLen = -1;
		}

		// At least one stack is created even when only stackAll will be used.
		int loopSize = enCoderLen;
		if (loopSize < 1) {
			loopSize = 1;
		}
		for (int i = 0; i < loopSize; i++) {
			stackList.add(new Stack<Character>());
		}

		char[] chArray = encoderText.toCharArray();
		int length = chArray.length;

		// 字符推到stack
		for (int i = 0; i < length; i++) {
			Character ch = chArray[i];

			// With a positive count n, character i goes to stack i % n, so each stack holds one
			// residue class of positions in order.
			Stack<Character> stack = stackAll;
			if (enCoderLen > 0) {
				int index = i % stackList.size();
				stack = stackList.get(index);
			}
			stack.push(ch);
		}

		// Popping in the same round-robin order reverses each residue class in place: 'abcdef'
		// with 2 gives stacks a,c,e and b,d,f and rebuilds as 'efcdab'. Each stack holds exactly
		// as many characters as the positions it refills, so no pop runs empty. A count equal to
		// the length leaves the text unchanged.
		if (enCoderLen > 0) {
			for (int i = 0; i < length; i++) {
				int index = i % stackList.size();
				Stack<Character> stack = stackList.get(index);
				chArray[i] = stack.pop();
			}
		} else {
			for (int i = 0; i < length; i++) {
				chArray[i] = stackAll.pop();
			}
		}
		return new String(chArray);
	}

	/**
	 * 編碼
	 * 
	 * @param encodeText
	 *            原始文字
	 * @param source
	 *            來源字串
	 * @param target
	 *            目標字串
	 * @param bitChange
	 *            是否使用交叉加密
	 * @return String
	 */
	public static String encoder(String encodeText, String source, String target, boolean bitChange) {
		String response = "";

		// Characters are mapped one at a time; encodeText must not be null. A character absent
		// from source is copied as is; otherwise it becomes the target character at the same
		// index. With the default tables 'A' (index 0) becomes '0'.
		for (int i = 0; i < encodeText.length(); i++) {
			String indexChr = encodeText.substring(i, i + 1);
			Integer indexPos = source.indexOf(indexChr);

			if (indexPos < 0) {
				response = response.concat(indexChr);
			} else {
				// The position plus the loop index is tested against the target length. Only when
				// newPos + 2 exceeds that length is the index replaced by newPos - length + 1;
				// otherwise the plain index is kept. For example, index 61 at i = 5 with 62 target
				// characters gives newPos 66, and 68 > 62, so target index 5 is used.
				if (bitChange) {
					int newPos = indexPos + i;

					if ((newPos + (sequenceCount - 1)) > target.length()) {
						indexPos = (newPos - target.length()) + 1;
					}
				}
				response = response.concat(target.substring(indexPos, indexPos + 1));
			}
		}
		return response;
	}

	/**
	 * 編碼
	 * 
	 * @param encodeText
	 *            原始文字
	 * @param source
	 *            來源字串
	 * @param target
	 *            目標字串
	 * @return String
	 */
	public static String encoder(String encodeText, String source, String target) {
		return encoder(encodeText, source, target, false);
	}

	/**
	 * 解碼
	 * 
	 * @param encodedText
	 *            加碼後文字
	 * @param source
	 *            來源字串
	 * @param target
	 *            目標字串
	 * @param bitChange
	 *            是否使用交叉加密
	 * @return String
	 */
	public static String decoder(String encodedText, String source, String target, boolean bitChange) {
		String response = "";

		// This mirrors encoder: each character is looked up in target and replaced by the source
		// character at that index, and unknown characters pass through.
		for (int i = 0; i < encodedText.length(); i++) {
			String indexChr = encodedText.substring(i, i + 1);
			Integer indexPos = target.indexOf(indexChr);

			if (indexPos < 0) {
				response = response.concat(indexChr);
			} else {
				// The bitChange arithmetic is the same as in encoder, but it is measured against
				// the source length.
				if (bitChange) {
					int newPos = indexPos + i;

					if ((newPos + (sequenceCount - 1)) > source.length()) {
						indexPos = (newPos - source.length()) + 1;
					}
				}
				response = response.concat(source.substring(indexPos, indexPos + 1));
			}
		}
		return response;
	}

	/**
	 * 解碼
	 * 
	 * @param encodedText
	 *            加碼後文字
	 * @param source
	 *            來源字串
	 * @param target
	 *            目標字串
	 * @return String
	 */
	public static String decoder(String encodedText, String source, String target) {
		return decoder(encodedText, source, target, false);
	}

	/**
	 * 解碼
	 * 
	 * @param source
	 *            加碼後文字
	 * @return String
	 */
	public static String decoder(String source) {
		// sTarget holds the same 62 characters as sSource in another order, so this reverses
		// encoder(String): '0' maps back to 'A'.
		String encodedText = decoder(source, sSource, sTarget);
		return encodedText;
	}

	/**
	 * 編碼
	 * 
	 * @param source
	 *            原始文字
	 * @return String
	 */
	public static String encoder(String source) {
		// Fixed-table substitution without the bitChange shift; letters and digits are remapped
		// and every other character is kept.
		String encodedText = encoder(source, sSource, sTarget);
		return encodedText;
	}

	/**
	 * 編碼
	 * 
	 * @param source
	 *            原碼
	 * @return String
	 */
	public static String encoderBase64(String source) {
		String encodedText = "";
		try {
			// Text becomes UTF-8 bytes before Base64 encoding, so non-ASCII characters survive the
			// round trip through decoderBase64.
			byte[] textByte = source.getBytes("UTF-8");
			encodedText = base64.encodeAsString(textByte);
		} catch (UnsupportedEncodingException uee) {
			// On the encoding failure, a marker prefix plus the raw text is returned instead of
			// Base64; decoderBase64 looks for the same prefix.
			encodedText = String.format("*#06#_%1$s", source);
		}
		return encodedText;
	}

	/**
	 * 解碼
	 * 
	 * @param source
	 *            加碼後文字
	 * @return String
	 */
	public static String decoderBase64(String source) {
		try {
			// The input is Base64-decoded and the bytes are read back as UTF-8, undoing
			// encoderBase64.
			byte[] textByte = base64.decode(source);
			String decodedText = new String(textByte, "UTF-8");
			return decodedText;
		} catch (UnsupportedEncodingException uee) {
			// Only the UnsupportedEncodingException path checks for the marker written by
			// encoderBase64; any other input is returned as given.
			if (source.startsWith("*#06#_")) {
				return source.substring(5);
			} else
				return source;
		}
	}

	/**
	 * 檢視連續使用字串
	 * 
	 * @param source
	 * @return boolean
	 * @throws java.lang.Exception
	 */
	public static boolean ruler(String source) throws Exception {
		// Input that StringUtils.isEmpty accepts passes without any check.
		if (StringUtils.isEmpty(source)) {
			return true;
		}
		// The six rule strings are scanned in order: three character classes, then the keyboard
		// row and column orders, then a symbol set. tagList holds the matching labels used in the
		// exception text.
		List<String> ruleList = Arrays.asList("ABCDEFGHIJKLMNOPQRSTUVWXYZ", "abcdefghijklmnopqrstuvwxyz", "0123456789",
				"qwertyuiopasdfghjklzxcvbnm", "qazwsxedcrfvtgbyhnujmikolp", "!@#$%^&*()-=_+,./<>?;:{}[]");
		List<String> tagList = Arrays.asList("连续大写字符", "连续小写字符", "连续数字", "键盘横向连续字符", "键盘纵向连续字符", "键盘连续特殊字符");
		// For each rule index, crossMap records whether the source contains any character of that
		// rule.
		Map<Integer, Boolean> crossMap = new HashMap<Integer, Boolean>();
		for (int i = 0; i < ruleList.size(); i++) {
			crossMap.put(i, false);
			String ruleText = ruleList.get(i);
			String tagName = tagList.get(i);

			// lastPos is the previous character's index in ruleText, or -1 when that character was
			// absent or at the start. The three counters are the lengths of the current ascending,
			// descending and repeating runs.
			Integer lastPos = -1;
			// 固定長度順序
			AtomicInteger inCrement = new AtomicInteger(0);
			// 固定長度逆序
			AtomicInteger deCrement = new AtomicInteger(0);
			// 固定長度重複
			AtomicInteger duCrement = new AtomicInteger(0);

			for (int j = 0; j < source.length(); j++) {
				String indexChr = source.substring(j, j + 1);
				Integer indexPos = ruleText.indexOf(indexChr);

				if (indexPos >= 0) {
					crossMap.put(i, true);
				}

				// At the first character, or after a character outside the rule, every run
				// restarts at 1.
				if (lastPos < 0) {
					lastPos = indexPos;
					inCrement.addAndGet(-inCrement.get() + 1);
					deCrement.addAndGet(-deCrement.get() + 1);
					duCrement.addAndGet(-duCrement.get() + 1);
				} else {
					// A run continues only when the index moves by exactly 0, +1 or -1 from the
					// last one; any other move restarts all counters at 1. For the lowercase rule,
					// 'a','b','c' give indexes 0,1,2, so inCrement reaches 3.
					if (lastPos.equals(indexPos)) {
						// 重复
						duCrement.incrementAndGet();
						inCrement.addAndGet(-inCrement.get());
						deCrement.addAndGet(-deCrement.get());
						lastPos = indexPos;
					} else if (lastPos.equals(indexPos - 1)) {
						// 順序
						inCrement.incrementAndGet();
						deCrement.addAndGet(-deCrement.get());
						duCrement.addAndGet(-duCrement.get());
						lastPos = indexPos;
					} else if (indexPos >= 0 && lastPos.equals(indexPos + 1)) {
						// 逆序
						deCrement.incrementAndGet();
						inCrement.addAndGet(-inCrement.get());
						duCrement.addAndGet(-duCrement.get());
						lastPos = indexPos;
					} else {
						inCrement.addAndGet(-inCrement.get() + 1);
						deCrement.addAndGet(-deCrement.get() + 1);
						duCrement.addAndGet(-duCrement.get() + 1);
						lastPos = indexPos;
					}
				}

				// The check runs after each character, so a run of sequenceCount (3) fails at
				// once, for example 'abc', 'cba', 'aaa', or 'qwe' under the keyboard row rule. The
				// message reports the counters at that moment.
				if (inCrement.get() >= sequenceCount || deCrement.get() >= sequenceCount
						|| duCrement.get() >= sequenceCount) {
					throw new Exception(String.format("校验规则:%1$s 连续增加:%2$d 连续减少:%3$d 连续重复:%4$d", tagName,
							inCrement.get(), deCrement.get(), duCrement.get()));
				}
			}
		}

		// Only rules 0, 1, 2 and 5 (upper case, lower case, digits, symbols) count toward the mix,
		// and at least crossCount (2) of them must appear. Text of lowercase letters alone fails
		// here, while lowercase plus digits passes.
		AtomicInteger crossInteger = new AtomicInteger(0);
		// 組合檢取
		crossMap.forEach((key, value) -> {
			if ((key != 3 && key != 4) && value) {
				// 連續鍵盤按鍵不視為有效組合
				crossInteger.getAndIncrement();
			}
		});

		if (crossInteger.get() < crossCount) {
			throw new Exception("校验规则:不满足同时包含(大写、小写、数字、特殊字符)");
		}

		return true;
	}

	/**
	 * Localized variant: requires at least 8 characters and rejects 3 repeats of one character
	 * within letters, digits or symbols. It also requires all three classes to appear. Each
	 * message comes from MessageSourceHelper, given the key, a fallback text and lang.
	 */
	public static boolean ruler(String source, String lang) throws Exception {
		if (StringUtils.isEmpty(source)) {
			return true;
		}

		loggerEncrypt.debug("ruler lang:{}", lang);

		// The length rule is checked before any scan, so short input never reaches the class
		// rules.
		if (source.length() < 8) {
			loggerEncrypt.debug("ruler Exception:{}", "EncryptUtils50005");
			String message = MessageSourceHelper.getMessageWithDefault("EncryptUtils50005",
					"校验规则:密码长度要求最少8位", lang);
			throw new Exception(message);
		}

		// Upper and lower case share one letter class here. 'A' has index 0 and 'a' index 26, so
		// they never form a repeat together.
		List<String> ruleList = Arrays.asList("ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz", "0123456789",
				"!@#$%^&*()-=_+,./<>?;:{}[]");
		List<String> tagList = Arrays.asList(
				MessageSourceHelper.getMessageWithDefault("EncryptUtils50006", "重覆字母", lang),
				MessageSourceHelper.getMessageWithDefault("EncryptUtils50007", "重覆數字", lang),
				MessageSourceHelper.getMessageWithDefault("EncryptUtils50008", "重覆符號", lang));
		Map<Integer, Boolean> crossMap = new HashMap<Integer, Boolean>();
		for (int i = 0; i < ruleList.size(); i++) {
			crossMap.put(i, false);
			String ruleText = ruleList.get(i);
			String tagName = tagList.get(i);

			Integer lastPos = -1;
			// 固定長度順序
			AtomicInteger inCrement = new AtomicInteger(0);
			// 固定長度逆序
			AtomicInteger deCrement = new AtomicInteger(0);
			// 固定長度重複
			AtomicInteger duCrement = new AtomicInteger(0);

			for (int j = 0; j < source.length(); j++) {
				String indexChr = source.substring(j, j + 1);
				Integer indexPos = ruleText.indexOf(indexChr);

				if (indexPos >= 0) {
					crossMap.put(i, true);
				}

				if (lastPos < 0) {
					lastPos = indexPos;
					inCrement.addAndGet(-inCrement.get() + 1);
					deCrement.addAndGet(-deCrement.get() + 1);
					duCrement.addAndGet(-duCrement.get() + 1);
				} else {
					if (lastPos.equals(indexPos)) {
						// 重复
						duCrement.incrementAndGet();
						inCrement.addAndGet(-inCrement.get());
						deCrement.addAndGet(-deCrement.get());
						lastPos = indexPos;
					} else if (lastPos.equals(indexPos - 1)) {
						// 順序
						inCrement.incrementAndGet();
						deCrement.addAndGet(-deCrement.get());
						duCrement.addAndGet(-duCrement.get());
						lastPos = indexPos;
					} else if (lastPos.equals(indexPos + 1)) {
						// 逆序
						deCrement.incrementAndGet();
						inCrement.addAndGet(-inCrement.get());
						duCrement.addAndGet(-duCrement.get());
						lastPos = indexPos;
					} else {
						inCrement.addAndGet(-inCrement.get() + 1);
						deCrement.addAndGet(-deCrement.get() + 1);
						duCrement.addAndGet(-duCrement.get() + 1);
						lastPos = indexPos;
					}
				}

				// Only a run of identical characters fails in this variant, such as '111' or
				// 'aaa'; ascending input such as 'abcd' passes. tagName and the run length fill
				// the message's two arguments.
				if (duCrement.get() >= sequenceCount) {
					String message = MessageSourceHelper.getMessageWithDefault("EncryptUtils50009",
							"新密碼不能使用多於: {1} 個 {0}", lang, tagName, duCrement.get());
					throw new Exception(message);
				}
			}
		}

		AtomicInteger crossInteger = new AtomicInteger(0);
		// 組合檢取
		crossMap.forEach((key, value) -> {
			if (value) {
				crossInteger.getAndIncrement();
			}
		});

		// The threshold reuses sequenceCount (3), which equals the number of classes, so letters,
		// digits and symbols must all appear. 'abcd1234' fails here because it has no symbol.
		if (crossInteger.get() < sequenceCount) {
			String message = MessageSourceHelper.getMessageWithDefault("EncryptUtils50010",
					"校验规则:不满足同时包含(字母、数字、特殊字符)", lang);
			throw new Exception(message);
		}

		return true;
	}
}
