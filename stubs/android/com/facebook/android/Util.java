/*
 * Stand-in for the Facebook Android SDK's com.facebook.android.Util, which no registry serves.
 * openUrl makes a real HTTP call, with the graph host replaced by the System property
 * welnebex.graph.url (default: welnebex.server.url, itself http://localhost:8642 by default,
 * + "/graph"). Parameters go in the query of a GET and as a form body otherwise.
 */
package com.facebook.android;

import android.os.Bundle;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;

public final class Util {

	private Util() {
	}

	/**
	 * Returns the response body. An HTTP error status throws (FileNotFoundException for 404).
	 */
	public static String openUrl(String url, String method, Bundle params)
			throws MalformedURLException, IOException {
		String target = graphUrl() + new URL(url).getFile();
		String query = encodeUrl(params);
		if ("GET".equals(method) && query.length() > 0) {
			target += (target.contains("?") ? "&" : "?") + query;
		}

		HttpURLConnection conn = (HttpURLConnection) new URL(target).openConnection();
		try {
			if (!"GET".equals(method)) {
				conn.setRequestMethod(method);
				conn.setDoOutput(true);
				// Non-GET parameters go as a url-encoded form here, where the SDK sends
				// multipart/form-data.
				conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				OutputStream out = conn.getOutputStream();
				out.write(query.getBytes("UTF-8"));
				out.close();
			}
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			int n;
			while ((n = in.read(buf)) != -1) {
				body.write(buf, 0, n);
			}
			in.close();
			return body.toString("UTF-8");
		} finally {
			conn.disconnect();
		}
	}

	private static String graphUrl() {
		return System.getProperty("welnebex.graph.url",
				System.getProperty("welnebex.server.url", "http://localhost:8642") + "/graph");
	}

	private static String encodeUrl(Bundle params) throws IOException {
		StringBuilder sb = new StringBuilder();
		if (params != null) {
			for (String key : params.keySet()) {
				String value = params.getString(key);
				if (value == null) {
					continue;
				}
				if (sb.length() > 0) {
					sb.append('&');
				}
				sb.append(URLEncoder.encode(key, "UTF-8")).append('=')
						.append(URLEncoder.encode(value, "UTF-8"));
			}
		}
		return sb.toString();
	}
}
