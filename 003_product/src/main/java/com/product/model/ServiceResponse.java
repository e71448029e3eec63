/*
 * Result envelope. Success sets returncode to "0" and data to the payload; failure sets returncode
 * to the error code and data to the message text. The failure builders either look the message up
 * by code through MessageSourceHelper or format a pattern they are given.
 */
package com.product.model;

import com.product.language.MessageSourceHelper;

import java.io.Serializable;
import java.text.MessageFormat;

/**
 * 服务返回结果 {"returncode":"0","data":...}
 */
public class ServiceResponse implements Serializable {

	private static final long serialVersionUID = 1L;

	private String returncode;

	private Object data;

	public String getReturncode() {
		return returncode;
	}

	public void setReturncode(String returncode) {
		this.returncode = returncode;
	}

	public Object getData() {
		return data;
	}

	public void setData(Object data) {
		this.data = data;
	}

	public static ServiceResponse buildSuccess(Object data) {
		ServiceResponse response = new ServiceResponse();
		response.setReturncode("0");
		response.setData(data);
		return response;
	}

	/**
	 * 按错误码从资源文件(message*.properties)读取错误信息
	 */
	public static ServiceResponse buildFailure(ServiceSession session, String code) {
		String locale = session == null ? null : session.getLocale();
		// The code also serves as its own default message. A null session means no locale, so the
		// default locale is used.
		return buildFailure(session, code, MessageSourceHelper.getMessageWithDefault(code, code, locale));
	}

	public static ServiceResponse buildFailure(ServiceSession session, String code, String message) {
		ServiceResponse response = new ServiceResponse();
		response.setReturncode(code);
		response.setData(message);
		return response;
	}

	public static ServiceResponse buildFailure(ServiceSession session, String code, String message, Object... args) {
		// For example, "{0} missing" with the argument "name" yields "name missing". The call then
		// resolves to the three-argument String overload.
		return buildFailure(session, code, MessageFormat.format(message, args));
	}
}
