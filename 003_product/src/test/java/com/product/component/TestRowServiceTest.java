/*
 * Calls TestRowService.onInsert directly, with no Spring context, and inspects the rows it stored.
 */
package com.product.component;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.alibaba.fastjson.JSON;
import com.product.model.ServiceSession;

import java.time.Instant;
import java.util.Date;
import java.util.TimeZone;

import org.junit.jupiter.api.Test;

/** The insert job of the framework's CRUD on TestRowService, without an operation-log bean. */
class TestRowServiceTest {

	TestRowService service = new TestRowService();

	@Test
	void insertWithoutOperationLogSucceeds() {
		assertEquals("0", service.onInsert(new ServiceSession(), JSON.parseObject("{'name':'a'}")).getReturncode());
		assertEquals(1, service.rows.size());
	}

	@Test
	void isoDatesAreReadInTheirZone() {
		TimeZone zone = TimeZone.getDefault();
		// The default zone is JVM-wide, so it is set to Asia/Shanghai (UTC+8) for the loop and
		// restored in finally.
		TimeZone.setDefault(TimeZone.getTimeZone("Asia/Shanghai"));
		try {
			// Three spellings of one instant: UTC, Shanghai local time with no offset (11:04:05
			// minus 8 hours is 03:04:05Z), and an explicit +08:00. Each must store the same Date.
			for (String day : new String[] { "2024-01-02T03:04:05Z", "2024-01-02T11:04:05", "2024-01-02T11:04:05+08:00" }) {
				service.onInsert(new ServiceSession(), JSON.parseObject("{'bizDate':'" + day + "'}"));
				assertEquals(Date.from(Instant.parse("2024-01-02T03:04:05Z")), service.rows.get(service.rows.size() - 1).get("bizDate"), day);
			}
		} finally {
			TimeZone.setDefault(zone);
		}
	}
}
