/*
 * Turns failed checks into runtime exceptions: a non-success service response, a missing query
 * result, or a false condition.
 */
package com.product.util;

import com.product.exception.NotDataRuntimeException;
import com.product.exception.ServiceRuntimeException;
import com.product.model.ServiceResponse;

public class ServiceAssert {

	/**
	 * 服务返回非成功(returncode不为"0")时抛出异常
	 */
	public static void isSuccess(ServiceResponse response) {
		// Calling equals on the literal means a null returncode also counts as failure instead of
		// throwing NullPointerException.
		if (!"0".equals(response.getReturncode())) {
			throw new ServiceRuntimeException(response.getReturncode(), String.valueOf(response.getData()));
		}
	}

	/**
	 * Returns its argument unchanged, so the check can wrap an expression inline.
	 */
	public static <T> T assertNotNull(T t) {
		if (t == null) {
			throw new NotDataRuntimeException("未查询到数据");
		}
		return t;
	}

	public static void isTrue(boolean condition, String message) {
		if (!condition) {
			throw new ServiceRuntimeException(message);
		}
	}
}
