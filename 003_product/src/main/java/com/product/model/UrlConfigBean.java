/*
 * Holds one remote service base URL as a plain property.
 */
package com.product.model;

/**
 * 远程服务地址配置
 */
public class UrlConfigBean {

	private String remoteURL;

	public String getRemoteURL() {
		return remoteURL;
	}

	public void setRemoteURL(String remoteURL) {
		this.remoteURL = remoteURL;
	}
}
