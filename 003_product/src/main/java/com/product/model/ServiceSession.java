/*
 * Serializable per-request session context: enterprise and user ids, user name and code, shop
 * code, locale, and module, enterprise and app codes, plus an optional data-range id.
 * ProductReflect builds it by parsing JSON with fastjson, and ServiceResponse reads its locale to
 * pick messages.
 */
package com.product.model;

import java.io.Serializable;

/**
 * 登录会话上下文
 */
public class ServiceSession implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Primitive longs read as 0 when the JSON leaves them out, whereas dataRangeId is a Long and
	 * stays null.
	 */
	private long ent_id;
	private long user_id;
	private String user_name;
	private String user_code;
	private String shop_code;
	/**
	 * The locale is held as text such as "zh_CN" and parsed by MessageSourceHelper; a blank value
	 * means the JVM default.
	 */
	private String locale;
	private String moduleCode;
	private String entCode;
	private String appCode;
	private Long dataRangeId;

	public long getEnt_id() {
		return ent_id;
	}

	public void setEnt_id(long ent_id) {
		this.ent_id = ent_id;
	}

	public long getUser_id() {
		return user_id;
	}

	public void setUser_id(long user_id) {
		this.user_id = user_id;
	}

	public String getUser_name() {
		return user_name;
	}

	public void setUser_name(String user_name) {
		this.user_name = user_name;
	}

	public String getUser_code() {
		return user_code;
	}

	public void setUser_code(String user_code) {
		this.user_code = user_code;
	}

	public String getShop_code() {
		return shop_code;
	}

	public void setShop_code(String shop_code) {
		this.shop_code = shop_code;
	}

	public String getLocale() {
		return locale;
	}

	public void setLocale(String locale) {
		this.locale = locale;
	}

	public String getModuleCode() {
		return moduleCode;
	}

	public void setModuleCode(String moduleCode) {
		this.moduleCode = moduleCode;
	}

	public String getEntCode() {
		return entCode;
	}

	public void setEntCode(String entCode) {
		this.entCode = entCode;
	}

	public String getAppCode() {
		return appCode;
	}

	public void setAppCode(String appCode) {
		this.appCode = appCode;
	}

	public Long getDataRangeId() {
		return dataRangeId;
	}

	public void setDataRangeId(Long dataRangeId) {
		this.dataRangeId = dataRangeId;
	}
}
