package com.product.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.product.model.ExpertReponse;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/** LicenseGenerate is a codec only: licences encoded here decode back to their dates, fields and grant lists. */
class LicenseGenerateTest {

	static final DateFormat DAY = new SimpleDateFormat("yyyyMMdd");

	@Test
	void enterpriseLicenceRoundTrip() throws Exception {
		Date start = DAY.parse("20200101"), end = DAY.parse("20210101");
		String licence = LicenseGenerate.onEncoderEnterpriseLicense("E01", "Acme", start, end).getValue();

		ExpertReponse<Date, Date> decoded = LicenseGenerate.onDecoderEnterpriseLicense("E01", "Acme", licence);
		assertTrue(decoded.isSuccessful());
		assertEquals(start, decoded.getCode());
		assertEquals(end, decoded.getValue());
		assertEquals("许可证不正确!", LicenseGenerate.onDecoderEnterpriseLicense("E02", "Acme", licence).getLastError());
	}

	@Test
	void grantLicencesCarryTheirFieldsAndLists() throws Exception {
		Date start = DAY.parse("20200101"), end = DAY.parse("20210101");
		List<String> grants = new ArrayList<>();
		String module = LicenseGenerate.onEncoderModuleLicense("E01", "Acme", "C1", "P1", "Prod", 2, Arrays.asList("m1", "m2"), null, null).getValue();
		Map<String, Object> fields = LicenseGenerate.onDecoderModuleLicense("E01", "Acme", module, grants).getValue();
		assertEquals(Arrays.asList("m1", "m2"), grants);
		assertEquals("Prod", fields.get("productName"));
		assertEquals("C1", fields.get("contno"));
		assertEquals(DAY.format(new Date()), DAY.format(fields.get("startDate")));
		assertEquals("30000101", DAY.format(fields.get("endDate")));

		grants.clear();
		String shop = LicenseGenerate.onEncoderShopLicense("E01", "Acme", "P1", "ERP", 1, Arrays.asList("s1"), start, end).getValue();
		fields = LicenseGenerate.onDecoderShopLicense("E01", "Acme", shop, grants).getValue();
		assertEquals(Arrays.asList("s1"), grants);
		assertEquals("market", fields.get("identify"));
		assertEquals("ERP", fields.get("erpCode"));
		assertEquals("许可证格式不正确!", LicenseGenerate.onDecoderTerminalLicense("E01", "Acme", shop, new ArrayList<>()).getLastError());

		grants.clear();
		String terminal = LicenseGenerate.onEncoderTerminalLicense("E01", "Acme", "P1", "ERP", 0, Arrays.asList("t1"), start, end).getValue();
		ExpertReponse<Boolean, Map<String, Object>> decoded = LicenseGenerate.onDecoderTerminalLicense("E01", "Acme", terminal, grants);
		assertTrue(decoded.isSuccessful());
		assertEquals(Arrays.asList("t1"), grants);
		assertEquals(end, decoded.getValue().get("endDate"));

		grants.clear();
		String partner = LicenseGenerate.onEncoderPartnerLicense("E01", "Acme", "P1", Arrays.asList("pa"), start, end).getValue();
		assertEquals("P1", LicenseGenerate.onDecoderPartnerLicense("E01", "Acme", partner, grants).getValue().get("productCode"));
		assertEquals(Arrays.asList("pa"), grants);
		assertEquals("许可证不正确!", LicenseGenerate.onDecoderPartnerLicense("E01", "Other", partner, new ArrayList<>()).getLastError());
	}

	@Test
	void missingInputsAreReported() throws Exception {
		assertEquals("生成许可证:企业编码不允许为空,产品代码不允许为空",
				LicenseGenerate.onEncoderPartnerLicense("", "Acme", null, Arrays.asList("pa"), null, null).getLastError());
		assertEquals("校验许可证:许可证号不允许为空 异常",
				LicenseGenerate.onDecoderPartnerLicense("E01", "Acme", "", new ArrayList<>()).getLastError());
	}
}
