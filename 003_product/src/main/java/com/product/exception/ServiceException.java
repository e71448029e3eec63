/*
 * Checked exception that carries an error code. The message is formatted with MessageFormat, so
 * the pattern "row {0}" with the argument 3 gives "row 3".
 */
package com.product.exception;

import java.text.MessageFormat;

/**
 * 服务异常(带错误码)
 */
public class ServiceException extends Exception {

	private static final long serialVersionUID = 1L;

	private final String code;

	public ServiceException(String code, String message, Object... args) {
		super(MessageFormat.format(message, args));
		this.code = code;
	}

	public String getCode() {
		return code;
	}
}
