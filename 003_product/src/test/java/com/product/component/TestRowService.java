package com.product.component;

import com.alibaba.fastjson.JSONObject;
import com.product.model.ServiceSession;
import com.product.timezone.TimeZoneUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Test component: the framework's CRUD over an in-memory row list (only inserts are stored)
 */
public class TestRowService extends CommonServiceImpl<Object, TestRow> {

	/**
	 * Each inserted row is stored here as the job passes it to onInsertd.
	 */
	public final List<JSONObject> rows = new ArrayList<>();

	/** request time zone seen by the last insert */
	public String timeZone;

	public TestRowService() {
		// There is no template. onInsertd never uses one.
		super(null, "testrow", "id");
	}

	@Override
	protected int onInsertd(ServiceSession session, Object template, JSONObject dataRow, String collectionName) {
		rows.add(dataRow);
		// This records the request time zone in force while the row is stored.
		timeZone = TimeZoneUtil.getCurrentTimeZone();
		return 1;
	}
}
