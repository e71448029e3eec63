/*
 * Sends a GET, or a POST with a JSON body, over HttpURLConnection and returns the response body
 * decoded as UTF-8. A non-2xx status throws, and the error body goes into the exception message.
 */
package com.product.util;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.springframework.util.StreamUtils;

/**
 * 简单HTTP请求,非2xx状态抛出异常
 */
public class RestUtils {

	public static String doGet(String url) throws Exception {
		return doRequest("GET", url, null);
	}

	public static String doPost(String url, String jsonBody) throws Exception {
		return doRequest("POST", url, jsonBody);
	}

	private static String doRequest(String method, String url, String body) throws Exception {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		try {
			conn.setRequestMethod(method);
			// Only doPost passes a body; a GET writes nothing and opens no output stream.
			if (body != null) {
				conn.setDoOutput(true);
				conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
				// Closing the output stream ends the request body before the response code is
				// read.
				try (OutputStream os = conn.getOutputStream()) {
					os.write(body.getBytes(StandardCharsets.UTF_8));
				}
			}
			// getResponseCode sends the request if it has not been sent yet and waits for the
			// status line.
			int status = conn.getResponseCode();
			// For example, 204 returns normally, while 301, 404 or 500 throw.
			if (status < 200 || status >= 300) {
				throw new Exception(String.format("%1$s %2$s 返回状态%3$d: %4$s", method, url, status,
						StreamUtils.copyToString(conn.getErrorStream(), StandardCharsets.UTF_8)));
			}
			return StreamUtils.copyToString(conn.getInputStream(), StandardCharsets.UTF_8);
		} finally {
			// Runs on both success and failure, so the connection is released either way.
			conn.disconnect();
		}
	}
}
