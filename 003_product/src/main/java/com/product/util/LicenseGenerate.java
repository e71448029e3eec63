/*
 * Builds and checks license strings bound to an enterprise code and name. Each onEncoder* method
 * validates its inputs and hashes "entCode#entName" with MD5Util. It may wrap that hash in a JSON
 * payload, then hands the text to encoder. encoder prefixes an eight-digit start and end date,
 * runs the text through EncryptUtils with the sSource/sTarget pair and reorders the result. Each
 * onDecoder* method recomputes the same hash and calls decoder, which undoes those steps in
 * reverse order, compares the embedded hash and returns the dates and any grant fields. Both sides
 * must agree on the hash input, the Base64 flag, the JSON key "encodeText" and the 16-character
 * date prefix.
 */
package com.product.util;

import com.alibaba.druid.util.StringUtils;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.product.model.ExpertReponse;

import java.io.UnsupportedEncodingException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * All members are static, so the class keeps no per-instance state beyond the shared formatter and
 * the two character strings.
 */
public class LicenseGenerate {

	/**
	 * Debug output written here includes the text both before and after each transformation, so
	 * license contents reach the log whenever that level is enabled.
	 */
	private static final Logger loggerLicense = LoggerFactory.getLogger("encryptUtilsLogger");

	// 自定义加密源和加密目标
	private static final String sSource = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
	/**
	 * Both strings are passed, in the same order, to EncryptUtils.encoder and
	 * EncryptUtils.decoder, so generation and checking always use the same pair.
	 */
	private static final String sTarget = "012WXhi73ABCDEYZabcdOPQRSTopqrjklmn56stu4UVefgFGHIJKLMN89vwxyz";
	/**
	 * The yyyyMMdd pattern yields exactly eight characters, which decoder depends on when it cuts
	 * the start date from positions 0 to 8 and the end date from 8 to 16.
	 */
	private static final DateFormat dateFormatter = new SimpleDateFormat("yyyyMMdd");

	/**
	 * Builds the plain text as start date, end date, then payload, with a null date written as
	 * "00000000". For example, a null start, a null end and payload "abc" give
	 * "0000000000000000abc". With isBase64 only the payload is Base64-encoded, never the date
	 * prefix. The whole string then goes through EncryptUtils.encoder and
	 * EncryptUtils.reverseEncoderByStack with 2. Code is set to true and value holds the license;
	 * the successful flag is not set here.
	 */
	public static ExpertReponse<Boolean, String> encoder(String encoderText,
			boolean isBase64, Date startDate, Date endDate) {
		ExpertReponse<Boolean, String> response = new ExpertReponse<>();
		StringBuffer buffer = new StringBuffer();
		if (startDate != null) {
			buffer.append(dateFormatter.format(startDate));
		} else {
			buffer.append("00000000");
		}
		if (endDate != null) {
			buffer.append(dateFormatter.format(endDate));
		} else {
			buffer.append("00000000");
		}
		if (isBase64) {
			encoderText = EncryptUtils.encoderBase64(encoderText);
		}
		buffer.append(encoderText);
		String encodeBefore = buffer.toString();
		String encodeAfter = EncryptUtils.encoder(encodeBefore, sSource,
				sTarget, false);
		loggerLicense.debug(String.format("加密前:%1$s 加密后:%2$s", encodeBefore,
				encodeAfter));
		// 换位
		String responseText = EncryptUtils.reverseEncoderByStack(encodeAfter,
				2);
		loggerLicense.debug(String.format("换位前:%1$s 换位后:%2$s", encodeAfter,
				responseText));
		response.setCode(true);
		response.setValue(responseText);
		return response;
	}

	/**
	 * Reverses encoder: the license first passes through reverseEncoderByStack with the same
	 * argument 2, then through EncryptUtils.decoder with the same character strings. encodeAfter
	 * is the hash the caller recomputed, and the license is accepted only when it equals the check
	 * value found in the payload. With withGrant the payload is read as JSON and every field is
	 * added to the caller's grantMap, which must be non-null. Without withGrant the whole payload
	 * is the check value, and encoderKey and grantMap are not read.
	 */
	public static ExpertReponse<Boolean, Map<String, Object>> decoder(
			String license, String encodeAfter, String encoderKey,
			boolean isBase64, boolean withGrant,
			Map<String, Object> grantMap) throws ParseException,
			UnsupportedEncodingException {
		ExpertReponse<Boolean, Map<String, Object>> response = new ExpertReponse<>();
		Map<String, Object> licenseMap = new HashMap<>();
		// licenseMap is attached before any check, so the caller gets a map even on rejection; it
		// holds grant fields and, only on success, the two dates.
		response.setValue(licenseMap);
		// 还原顺序
		String encodedText = EncryptUtils.reverseEncoderByStack(license,
				2);
		loggerLicense.debug(String.format("换位前:%1$s 换位后:%2$s", license,
				encodedText));
		String originalText = EncryptUtils.decoder(encodedText, sSource,
				sTarget, false);
		loggerLicense.debug(String.format("解密前:%1$s 解密后:%2$s", encodedText,
				originalText));
		// Fixed offsets assume the first 16 characters are the two eight-digit dates written by
		// encoder. For example, "0000000000000000xyz" gives start "00000000", end "00000000" and
		// payload "xyz". A decoded text shorter than 16 characters makes substring throw.
		String sStartDate = originalText.substring(0, 8);
		String sEndDate = originalText.substring(8, 16);
		String encoderText = originalText.substring(16);
		// Must match the isBase64 flag used at generation, since encoder Base64-encodes only the
		// payload after the date prefix.
		if (isBase64) {
			encoderText = EncryptUtils.decoderBase64(encoderText);
		}
		if (withGrant) {
			JSONObject paramsMap = JSON.parseObject(encoderText);
			grantMap.putAll(paramsMap);
			// When the payload carries the key named by encoderKey (the callers pass
			// "encodeText"), encoderKey is replaced by that field's value, the hash embedded at
			// generation time. Otherwise encoderKey stays the key name itself.
			if (paramsMap.containsKey(encoderKey)) {
				encoderKey = paramsMap.getString(encoderKey);
			}
			// 过滤掉特定的属性
			List<String> skipList = Arrays
					.asList(new String[] { "grantList", encoderKey });
			grantMap.forEach((key, val) -> {
				if (!skipList.contains(key))
					licenseMap.put(key, val);
			});
		} else {
			// Without grants the entire decoded payload, such as the bare MD5 hash from
			// onEncoderEnterpriseLicense, is the check value.
			encoderKey = encoderText;
		}
		// The license matches only when the recomputed hash equals the embedded one, so a
		// different enterprise code or name leads to the error branch.
		if (encodeAfter.equals(encoderKey)) {
			// An all-zero start means none was given, so the license starts today; an all-zero end
			// is replaced by the fixed far-off value below, leaving the license open-ended.
			if ("00000000".equals(sStartDate)) {
				sStartDate = dateFormatter.format(new Date());
			}
			if ("00000000".equals(sEndDate)) {
				sEndDate = "30000101";
			}
			// parse throws ParseException for a prefix the formatter cannot read; decoder lets it
			// propagate and the onDecoder* callers catch it.
			Date startDate = dateFormatter.parse(sStartDate);
			Date endDate = dateFormatter.parse(sEndDate);
			licenseMap.put("startDate", startDate);
			licenseMap.put("endDate", endDate);
			// Only this branch sets the successful flag, and callers test isSuccessful before
			// reading dates or grants.
			response.setSuccessful(true);
		} else {
			// On a mismatch no dates are added, and the decoded text is only written to the debug
			// log.
			response.setError("许可证不正确!");
			loggerLicense.debug(String.format("start:%1$s end:%2$s check:%3$s",
					sStartDate, sEndDate, originalText));
		}
		return response;
	}

	/**
	 * 生成企业许可证
	 * 
	 * @param entCode         企业编码
	 * @param entName         企业名称
	 * @param startDate       开始时间
	 * @param endDate         结束时间
	 * @return 许可证
	 */
	public static ExpertReponse<Boolean, String> onEncoderEnterpriseLicense(
			String entCode, String entName, Date startDate, Date endDate) {
		ExpertReponse<Boolean, String> response = new ExpertReponse<>();
		List<String> dataList = new ArrayList<>();
		// Every missing field is collected, so the error lists all of them joined with commas
		// instead of stopping at the first.
		if (StringUtils.isEmpty(entCode)) {
			dataList.add("企业编码不允许为空");
		}
		if (StringUtils.isEmpty(entName)) {
			dataList.add("企业名称不允许为空");
		}
		if (dataList.size() > 0) {
			response.setError(String.format("生成许可证:%1$s",
					String.join(",", dataList)));
			return response;
		}
		String encodeBefore = String.format("%1$s#%2$s", entCode, entName);
		// The license is tied to the enterprise by hashing "entCode#entName"; for example, code
		// "E1" and name "North" hash the string "E1#North". The hash goes in with no Base64 and no
		// JSON, so checking must call decoder with isBase64 and withGrant both false.
		String encodeAfter = MD5Util.getInstance().md5(encodeBefore);
		response = encoder(encodeAfter, false, startDate, endDate);
		return response;
	}

	/**
	 * Checks a license made by onEncoderEnterpriseLicense, returning the start date in code and
	 * the end date in value. On a bad license, decoder's error is copied over instead.
	 */
	public static ExpertReponse<Date, Date> onDecoderEnterpriseLicense(
			String entCode, String entName, String license)
			throws UnsupportedEncodingException {
		ExpertReponse<Date, Date> response = new ExpertReponse<>();
		try {
			List<String> dataList = new ArrayList<>();
			if (StringUtils.isEmpty(entCode)) {
				dataList.add("企业编码不允许为空");
			}
			if (StringUtils.isEmpty(entName)) {
				dataList.add("企业名称不允许为空");
			}
			if (StringUtils.isEmpty(license)) {
				dataList.add("许可证号不允许为空");
			}
			if (dataList.size() > 0) {
				response.setError(String.format("校验许可证:%1$s 异常",
						String.join(",", dataList)));
				return response;
			}
			String encodeBefore = String.format("%1$s#%2$s", entCode, entName);
			String encodeAfter = MD5Util.getInstance().md5(encodeBefore);
			ExpertReponse<Boolean, Map<String, Object>> decoderMap = decoder(
					license, encodeAfter, null, false, false, null);
			if (decoderMap.isSuccessful()) {
				response.setCode((Date) decoderMap.getValue().get("startDate"));
				response.setValue((Date) decoderMap.getValue().get("endDate"));
			} else {
				response.setError(decoderMap.getLastError());
			}
		} catch (ParseException pe) {
			response.setError("产品许可证格式不正确!");
		}
		return response;
	}

	/**
	 * Unlike the enterprise license, the check hash travels inside a JSON payload with product
	 * fields and the granted module list, and encoder Base64-encodes that payload. The contract
	 * number and license type are stored but not validated. The key "encodeText" must stay in step
	 * with the key the onDecoder* methods pass to decoder.
	 */
	public static <T> ExpertReponse<Boolean, String> onEncoderModuleLicense(
			String entCode, String entName, String contNo, String productCode,
			String productName, Integer licenseType, List<T> moduleCodeList,
			Date startDate, Date endDate) {
		ExpertReponse<Boolean, String> response = new ExpertReponse<>();
		List<String> dataList = new ArrayList<>();
		if (StringUtils.isEmpty(entCode)) {
			dataList.add("企业编码不允许为空");
		}
		if (StringUtils.isEmpty(entName)) {
			dataList.add("企业名称不允许为空");
		}
		if (StringUtils.isEmpty(productCode)) {
			dataList.add("产品代码不允许为空");
		}
		if (StringUtils.isEmpty(productName)) {
			dataList.add("产品名称不允许为空");
		}
		if (dataList.size() > 0) {
			response.setError(String.format("生成许可证:%1$s",
					String.join(",", dataList)));
			return response;
		}
		String encodeBefore = String.format("%1$s#%2$s", entCode, entName);
		String encodeAfter = MD5Util.getInstance().md5(encodeBefore);
		StringBuffer buffer = new StringBuffer();
		Map<String, Object> paramsMap = new HashMap<>();
		// 许可证类型
		paramsMap.put("licenseType", licenseType);
		paramsMap.put("contno", contNo);
		// 产品代码
		paramsMap.put("productCode", productCode);
		// 产品名称
		paramsMap.put("productName", productName);
		// 模块列表
		paramsMap.put("grantList", moduleCodeList);
		// 加密文本
		paramsMap.put("encodeText", encodeAfter);
		buffer.append(JSON.toJSONString(paramsMap));
		response = encoder(buffer.toString(), true, startDate, endDate);
		return response;
	}

	/**
	 * Returns decoder's response directly, so value holds the payload fields minus the grant list.
	 * That list is appended to the caller's grantList, which must be non-null.
	 */
	public static <T> ExpertReponse<Boolean, Map<String, Object>> onDecoderModuleLicense(
			String entCode, String entName, String license, List<T> grantList)
			throws UnsupportedEncodingException {
		ExpertReponse<Boolean, Map<String, Object>> response = new ExpertReponse<>();
		try {
			List<String> dataList = new ArrayList<>();
			if (StringUtils.isEmpty(entCode)) {
				dataList.add("企业编码不允许为空");
			}
			if (StringUtils.isEmpty(entName)) {
				dataList.add("企业名称不允许为空");
			}
			if (StringUtils.isEmpty(license)) {
				dataList.add("许可证号不允许为空");
			}
			if (dataList.size() > 0) {
				response.setError(String.format("校验许可证:%1$s 异常",
						String.join(",", dataList)));
				return response;
			}
			String encodeBefore = String.format("%1$s#%2$s", entCode, entName);
			String encodeAfter = MD5Util.getInstance().md5(encodeBefore);
			Map<String, Object> grantMap = new HashMap<>();
			response = decoder(license, encodeAfter, "encodeText", true, true,
					grantMap);
			if (response.isSuccessful()) {
				// Appended only after a successful match, from the list stored under "grantList"
				// in the payload.
				grantList.addAll((List<? extends T>) grantMap.get("grantList"));
			}
		} catch (ParseException pe) {
			response.setError("产品许可证格式不正确!");
		}
		return response;
	}

	/**
	 * Same layout as the module license, plus an "identify" value of "market" that
	 * onDecoderShopLicense requires, and an ERP code that is stored but not validated.
	 */
	public static <T> ExpertReponse<Boolean, String> onEncoderShopLicense(
			String entCode, String entName, String productCode, String erpCode,
			Integer licenseType, List<T> shopCodeList, Date startDate,
			Date endDate) {
		ExpertReponse<Boolean, String> response = new ExpertReponse<>();
		List<String> dataList = new ArrayList<>();
		if (StringUtils.isEmpty(entCode)) {
			dataList.add("企业编码不允许为空");
		}
		if (StringUtils.isEmpty(entName)) {
			dataList.add("企业名称不允许为空");
		}
		if (StringUtils.isEmpty(productCode)) {
			dataList.add("产品代码不允许为空");
		}
		if (dataList.size() > 0) {
			response.setError(String.format("生成许可证:%1$s",
					String.join(",", dataList)));
			return response;
		}
		String encodeBefore = String.format("%1$s#%2$s", entCode, entName);
		String encodeAfter = MD5Util.getInstance().md5(encodeBefore);
		StringBuffer buffer = new StringBuffer();
		Map<String, Object> paramsMap = new HashMap<>();
		// 产品代码
		paramsMap.put("productCode", productCode);
		// 标识授权类型-超市门店
		paramsMap.put("identify", "market");
		// ERP系统编码
		paramsMap.put("erpCode", erpCode);
		// 许可证类型
		paramsMap.put("licenseType", licenseType);
		// 门店列表
		paramsMap.put("grantList", shopCodeList);
		// 加密文本
		paramsMap.put("encodeText", encodeAfter);
		// 唯一ID
		if (licenseType == 1) {
			// For license type 1 a random UUID is added, so two payloads built from identical
			// inputs still differ.
			paramsMap.put("encodeGuid", UUID.randomUUID());
		}
		buffer.append(JSON.toJSONString(paramsMap));
		response = encoder(buffer.toString(), true, startDate, endDate);
		return response;
	}

	/**
	 * Checks a license from onEncoderShopLicense. After the hash matches, it also requires
	 * identify to be "market", with a separate message when the field is missing.
	 */
	public static <T> ExpertReponse<Boolean, Map<String, Object>> onDecoderShopLicense(
			String entCode, String entName, String license, List<T> grantList)
			throws UnsupportedEncodingException {
		ExpertReponse<Boolean, Map<String, Object>> response = new ExpertReponse<>();
		try {
			List<String> dataList = new ArrayList<>();
			if (StringUtils.isEmpty(entCode)) {
				dataList.add("企业编码不允许为空");
			}
			if (StringUtils.isEmpty(entName)) {
				dataList.add("企业名称不允许为空");
			}
			if (StringUtils.isEmpty(license)) {
				dataList.add("许可证号不允许为空");
			}
			if (dataList.size() > 0) {
				response.setError(String.format("校验许可证:%1$s 异常",
						String.join(",", dataList)));
				return response;
			}
			String encodeBefore = String.format("%1$s#%2$s", entCode, entName);
			String encodeAfter = MD5Util.getInstance().md5(encodeBefore);
			Map<String, Object> grantMap = new HashMap<>();
			response = decoder(license, encodeAfter, "encodeText", true, true,
					grantMap);
			if (response.isSuccessful()) {
				// The grant list is appended before the identify check, so the caller's list is
				// already filled even when that check then records an error.
				grantList.addAll((List<? extends T>) grantMap.get("grantList"));
				if (!grantMap.containsKey("identify")) {
					response.setError("许可证格式不正确，请使用新版许可证!");
				} else if (!"market".equals(grantMap.get("identify"))) {
					response.setError("许可证格式不正确!");
				}
			}
		} catch (ParseException pe) {
			response.setError("许可证格式不正确!");
		}
		return response;
	}

	/**
	 * Mirrors onEncoderShopLicense, but identify is "terminal" and a random UUID is added for
	 * every license type, so the payload differs on every call.
	 */
	public static <T> ExpertReponse<Boolean, String> onEncoderTerminalLicense(
			String entCode, String entName, String productCode, String erpCode,
			Integer licenseType, List<T> terminalCodeList, Date startDate,
			Date endDate) {
		ExpertReponse<Boolean, String> response = new ExpertReponse<>();
		List<String> dataList = new ArrayList<>();
		if (StringUtils.isEmpty(entCode)) {
			dataList.add("企业编码不允许为空");
		}
		if (StringUtils.isEmpty(entName)) {
			dataList.add("企业名称不允许为空");
		}
		if (StringUtils.isEmpty(productCode)) {
			dataList.add("产品代码不允许为空");
		}
		if (dataList.size() > 0) {
			response.setError(String.format("生成许可证:%1$s",
					String.join(",", dataList)));
			return response;
		}
		String encodeBefore = String.format("%1$s#%2$s", entCode, entName);
		String encodeAfter = MD5Util.getInstance().md5(encodeBefore);
		StringBuffer buffer = new StringBuffer();
		Map<String, Object> paramsMap = new HashMap<>();
		// 产品代码
		paramsMap.put("productCode", productCode);
		// 标识授权类型-终端
		paramsMap.put("identify", "terminal");
		// ERP系统编码
		paramsMap.put("erpCode", erpCode);
		// 许可证类型
		paramsMap.put("licenseType", licenseType);
		// 终端列表
		paramsMap.put("grantList", terminalCodeList);
		// 加密文本
		paramsMap.put("encodeText", encodeAfter);
		// 唯一ID
		paramsMap.put("encodeGuid", UUID.randomUUID());
		buffer.append(JSON.toJSONString(paramsMap));
		response = encoder(buffer.toString(), true, startDate, endDate);
		return response;
	}

	/**
	 * Like onDecoderShopLicense, but identify must be "terminal". Besides ParseException, any
	 * other exception is logged at info level and turned into the same format error. That includes
	 * a failed JSON parse or a license too short for the date prefix.
	 */
	public static <T> ExpertReponse<Boolean, Map<String, Object>> onDecoderTerminalLicense(
			String entCode, String entName, String license, List<T> grantList)
			throws UnsupportedEncodingException {
		ExpertReponse<Boolean, Map<String, Object>> response = new ExpertReponse<>();
		try {
			List<String> dataList = new ArrayList<>();
			if (StringUtils.isEmpty(entCode)) {
				dataList.add("企业编码不允许为空");
			}
			if (StringUtils.isEmpty(entName)) {
				dataList.add("企业名称不允许为空");
			}
			if (StringUtils.isEmpty(license)) {
				dataList.add("许可证号不允许为空");
			}
			if (dataList.size() > 0) {
				response.setError(String.format("校验许可证:%1$s 异常",
						String.join(",", dataList)));
				return response;
			}
			String encodeBefore = String.format("%1$s#%2$s", entCode, entName);
			String encodeAfter = MD5Util.getInstance().md5(encodeBefore);
			Map<String, Object> grantMap = new HashMap<>();
			response = decoder(license, encodeAfter, "encodeText", true, true,
					grantMap);
			if (response.isSuccessful()) {
				grantList.addAll((List<? extends T>) grantMap.get("grantList"));
				if (!grantMap.containsKey("identify")) {
					response.setError("许可证格式不正确，请使用新版许可证!");
				} else if (!"terminal".equals(grantMap.get("identify"))) {
					response.setError("许可证格式不正确!");
				}
			}
		} catch (ParseException pe) {
			loggerLicense.info("解析许可证失败:{}", pe.getMessage(), pe);
			response.setError("许可证格式不正确!");
		} catch (Exception e) {
			loggerLicense.info("解析许可证异常:{}", e.getMessage(), e);
			response.setError("许可证格式不正确!");
		}
		return response;
	}

	/**
	 * Builds a Base64 JSON payload with only the product code, the partner list and the check
	 * hash. With no identify field, checking rests on the hash and the dates alone.
	 */
	public static <T> ExpertReponse<Boolean, String> onEncoderPartnerLicense(
			String entCode, String entName, String productCode,
			List<T> partnerList, Date startDate, Date endDate) {
		ExpertReponse<Boolean, String> response = new ExpertReponse<>();
		List<String> dataList = new ArrayList<>();
		if (StringUtils.isEmpty(entCode)) {
			dataList.add("企业编码不允许为空");
		}
		if (StringUtils.isEmpty(entName)) {
			dataList.add("企业名称不允许为空");
		}
		if (StringUtils.isEmpty(productCode)) {
			dataList.add("产品代码不允许为空");
		}
		if (dataList.size() > 0) {
			response.setError(String.format("生成许可证:%1$s",
					String.join(",", dataList)));
			return response;
		}
		String encodeBefore = String.format("%1$s#%2$s", entCode, entName);
		String encodeAfter = MD5Util.getInstance().md5(encodeBefore);
		StringBuffer buffer = new StringBuffer();
		Map<String, Object> paramsMap = new HashMap<>();
		// 产品代码
		paramsMap.put("productCode", productCode);
		// 合作方列表
		paramsMap.put("grantList", partnerList);
		// 加密文本
		paramsMap.put("encodeText", encodeAfter);
		buffer.append(JSON.toJSONString(paramsMap));
		response = encoder(buffer.toString(), true, startDate, endDate);
		return response;
	}

	/**
	 * Only the embedded hash and the dates are checked here, with no identify or product code
	 * test. On success the stored partner list is appended to grantList.
	 */
	public static <T> ExpertReponse<Boolean, Map<String, Object>> onDecoderPartnerLicense(
			String entCode, String entName, String license, List<T> grantList)
			throws UnsupportedEncodingException {
		ExpertReponse<Boolean, Map<String, Object>> response = new ExpertReponse<>();
		try {
			List<String> dataList = new ArrayList<>();
			if (StringUtils.isEmpty(entCode)) {
				dataList.add("企业编码不允许为空");
			}
			if (StringUtils.isEmpty(entName)) {
				dataList.add("企业名称不允许为空");
			}
			if (StringUtils.isEmpty(license)) {
				dataList.add("许可证号不允许为空");
			}
			if (dataList.size() > 0) {
				response.setError(String.format("校验许可证:%1$s 异常",
						String.join(",", dataList)));
				return response;
			}
			String encodeBefore = String.format("%1$s#%2$s", entCode, entName);
			String encodeAfter = MD5Util.getInstance().md5(encodeBefore);
			Map<String, Object> grantMap = new HashMap<>();
			response = decoder(license, encodeAfter, "encodeText", true, true,
					grantMap);
			if (response.isSuccessful()) {
				grantList.addAll((List<? extends T>) grantMap.get("grantList"));
			}
		} catch (ParseException pe) {
			response.setError("许可证格式不正确!");
		}
		return response;
	}

}
