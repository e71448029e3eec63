/*
 * Unchecked exception that carries an error code. The constructor that takes only a message uses
 * the code "10000".
 */
package com.product.exception;

/**
 * 服务运行时异常(带错误码)
 */
public class ServiceRuntimeException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	private final String code;

	public ServiceRuntimeException(String message) {
		this("10000", message);
	}

	public ServiceRuntimeException(String code, String message) {
		super(message);
		this.code = code;
	}

	public String getCode() {
		return code;
	}
}
