/*
 * Spring request factory that gives each HTTPS connection a fresh TLS context and the default
 * hostname verifier. The TLS context is built from the JVM's default key and trust managers. The
 * parent's usual connection setup is then applied.
 */
package com.product.util;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.security.SecureRandom;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import org.springframework.http.client.SimpleClientHttpRequestFactory;

/**
 * 支持HTTPS(按JVM默认信任库校验证书与主机名)的请求工厂
 */
public class SslClientHttpRequestFactory extends SimpleClientHttpRequestFactory {

	@Override
	protected void prepareConnection(HttpURLConnection connection, String httpMethod) throws IOException {
		if (connection instanceof HttpsURLConnection) {
			HttpsURLConnection httpsConnection = (HttpsURLConnection) connection;
			try {
				SSLContext sslContext = SSLContext.getInstance("TLS");
				// Passing null managers makes init use the installed default key and trust
				// managers.
				sslContext.init(null, null, new SecureRandom());
				httpsConnection.setSSLSocketFactory(sslContext.getSocketFactory());
			} catch (Exception e) {
				// Wrapped so that a setup failure reaches callers as the IOException this method
				// declares.
				throw new IOException(e);
			}
			httpsConnection.setHostnameVerifier(HttpsURLConnection.getDefaultHostnameVerifier());
		}
		// Plain HTTP connections skip the TLS setup and get only the parent's setup.
		super.prepareConnection(connection, httpMethod);
	}
}
