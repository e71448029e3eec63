/*
 * Converts Java objects to fastjson's generic JSON trees by serializing them to text and parsing
 * the text back. It also reads typed lists and objects out of a JSONObject.
 */
package com.product.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializeFilter;
import com.alibaba.fastjson.serializer.SerializerFeature;

import java.util.List;

/**
 * fastjson TypeUtils 的扩展: 对象与JSON结构间的转换
 */
public class TypeUtils extends com.alibaba.fastjson.util.TypeUtils {

	/**
	 * 对象转为fastjson结构(JSONObject/JSONArray/值)
	 * 
	 * @param flag 调用方均传false(含义未知,不使用)
	 */
	public static Object toJSON(Object javaObject, boolean flag, SerializerFeature... features) {
		// The round trip through text applies the given serializer features, so the tree holds
		// what those features write, not the raw field values.
		return JSON.parse(JSON.toJSONString(javaObject, features));
	}

	public static JSONObject toJSONObj(Object javaObject, boolean flag, SerializerFeature... features) {
		// An existing JSONObject is returned as is, without copying. Anything else must serialize
		// to a JSON object, or the cast throws ClassCastException; a list, for example, yields a
		// JSONArray.
		if (javaObject instanceof JSONObject) {
			return (JSONObject) javaObject;
		}
		return (JSONObject) toJSON(javaObject, flag, features);
	}

	/**
	 * 按过滤器重新生成JSON结构(ValueFilter返回null时去掉该属性)
	 */
	public static Object filter(Object javaObject, SerializeFilter filter) {
		return JSON.parse(JSON.toJSONString(javaObject, filter));
	}

	public static <T> List<T> getList(JSONObject json, String key, Class<T> clazz) {
		// A missing key gives a null array, so toJavaList then throws NullPointerException.
		return json.getJSONArray(key).toJavaList(clazz);
	}

	public static <T> T toJavaObject(JSONObject json, Class<T> clazz) {
		return JSON.toJavaObject(json, clazz);
	}
}
