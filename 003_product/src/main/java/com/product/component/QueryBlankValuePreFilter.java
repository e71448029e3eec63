/*
 * Works as a fastjson serialization property filter, kept as a single shared instance, that drops
 * blank values, and also offers helpers that null out empty strings and check required parameters.
 * apply keeps a property only when its value, after trimming strings, is non-blank and any array
 * is non-empty. checkRequiredField first runs trimBlankValue and then reports every required key
 * that is absent from the result.
 */
package com.product.component;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.PropertyFilter;
import com.alibaba.fastjson.serializer.ValueFilter;
import com.product.model.ServiceResponse;
import com.product.model.ServiceSession;
import com.product.util.TypeUtils;

import java.util.Set;

import org.springframework.util.StringUtils;

public class QueryBlankValuePreFilter implements PropertyFilter {

	private QueryBlankValuePreFilter() {
	}

	/**
	 * The holder class creates the instance when it is first initialized, which happens on the
	 * first getInstance call.
	 */
	private static class QueryBlankValuePreFilterHold {
		private static QueryBlankValuePreFilter instance = new QueryBlankValuePreFilter();
	}

	public static QueryBlankValuePreFilter getInstance() {
		return QueryBlankValuePreFilterHold.instance;
	}

	public JSONObject trimBlankValue(JSONObject paramsObject) {
		// Only exact empty strings become null; a whitespace string such as " " is kept.
		return (JSONObject) TypeUtils.filter(paramsObject, new ValueFilter() {
			public Object process(Object object, String name, Object value) {
				if (value != null && value instanceof String && value.toString().isEmpty()) {
					return null;
				}
				return value;
			}
		});
	}

	@Override
	public boolean apply(Object object, String name, Object value) {
		if (value instanceof String) {
			value = ((String) value).trim();
		} else if (value instanceof JSONArray) {
			return !((JSONArray) value).isEmpty();
		}
		if (StringUtils.isEmpty(value)) {
			return false;
		}
		return true;
	}

	/**
	 * 检查去掉空字符串值后的必填字段
	 */
	public ServiceResponse checkRequiredField(ServiceSession session, JSONObject paramsObject, String... requiredFields) {
		paramsObject = trimBlankValue(paramsObject);//去掉空字符串值
		StringBuffer sb = new StringBuffer();
		Set keySet = paramsObject.keySet();
		for (String field : requiredFields) {
			// A field counts as missing only when its key is absent from the filtered object.
			if (!keySet.contains(field)) {
				sb.append(field).append(",");
			}
		}
		if (sb.length() > 0) {
			// With fields a and b missing, sb holds "a,b," and the message lists "a,b" under
			// return code 50003.
			return ServiceResponse.buildFailure(session, "50003", String.format("参数[%s]必填项,值不能为空", sb.substring(0, sb.length() - 1)));
		}
		return ServiceResponse.buildSuccess("success");
	}
}
