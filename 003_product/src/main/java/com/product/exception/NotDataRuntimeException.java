/*
 * Runtime service exception for a query that found no data; it takes the default code "10000" from
 * its parent.
 */
package com.product.exception;

/**
 * 查询无数据异常
 */
public class NotDataRuntimeException extends ServiceRuntimeException {

	private static final long serialVersionUID = 1L;

	public NotDataRuntimeException(String message) {
		super(message);
	}
}
