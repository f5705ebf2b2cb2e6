/*
 * Blocking one-shot POST helper that writes a UTF-8 JSON body and returns the whole reply read as
 * UTF-8. Any status other than 200 becomes an IOException. The connection is disconnected in
 * finally on every path, the error status included.
 */
package com.gardanex.utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * HTTP(S) transport to the recognition cloud.
 */
public final class HttpUtils {
	/**
	 * POSTs the JSON body to the URL, http or https, and returns the response body.
	 */
	public static String post(String url, String body) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		try {
			// Waits up to 15 s to connect and up to 30 s for each read; exceeding either throws
			// SocketTimeoutException.
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(30000);
			connection.setRequestMethod("POST");
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
			try (OutputStream out = connection.getOutputStream()) {
				out.write(body.getBytes("UTF-8"));
			}
			// Only 200 passes: a 201 or 204 throws just like a 500.
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new IOException("HTTP " + connection.getResponseCode());
			}
			ByteArrayOutputStream response = new ByteArrayOutputStream();
			try (InputStream in = connection.getInputStream()) {
				byte[] buffer = new byte[8192];
				for (int n; (n = in.read(buffer)) != -1; ) {
					response.write(buffer, 0, n);
				}
			}
			return response.toString("UTF-8");
		} finally {
			connection.disconnect();
		}
	}
}
