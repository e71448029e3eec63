package com.product.component;

import com.alibaba.fastjson.JSONObject;

/**
 * 组件增删改的行回调
 */
public interface BaseCallback {

	/**
	 * 数据行写入前
	 */
	default void onBeforeAction(JSONObject dataRow) {
	}

	/**
	 * 数据行写入后
	 */
	default void onAfterAction(JSONObject dataRow) {
	}
}
