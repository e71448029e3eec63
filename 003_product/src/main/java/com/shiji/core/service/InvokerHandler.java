/*
 * Dispatches a call named by a component string with JSON parameters and returns its result.
 */
package com.shiji.core.service;

import com.alibaba.fastjson.JSONObject;

/**
 * 按"bean.method"调用组件方法
 */
public interface InvokerHandler {

	Object invoke(String component, JSONObject params) throws Exception;
}
