/*
 * Builds and sends one blocking HTTP request and turns its outcome into a RestResult. Callers fill
 * the request through the setters, then call getData on a background thread. getData writes the
 * body from the payload file if one is set, otherwise from the payload string, and parses the
 * reply as JSON. Failures fall into three kinds: network or 5xx errors with the server-or-net flag
 * set, unreadable replies without it, and replies carrying an "error" field.
 */
package net.welnebex.android.service;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import nl.siegmann.epublib.util.IOUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One call to the survey server: the payload (a JSON string, or the contents of a payload file)
 * is sent with the action's method and Content-Type application/json to
 * &lt;server&gt;/&lt;objectPath&gt;. The server is the system property "welnebex.server.url"
 * (default http://localhost:8642). The reply is a JSON object; an "error" string in it is the
 * result's error text.
 */
public class RestRequest {
	private RestAction action = RestAction.POST;
	private String payload;
	private File payloadFile;
	private String objectPath;

	public void setAction(RestAction action)		{ this.action = action; }
	public void setPayload(String payload)			{ this.payload = payload; }
	public void setPayLoadFilePath(File file)		{ this.payloadFile = file; }
	public void setObjectPath(String objectPath)	{ this.objectPath = objectPath; }

	/**
	 * Runs the request on the calling thread. The argument is not used (callers pass null).
	 */
	public RestResult getData(Object unused) {
		String base = System.getProperty("welnebex.server.url", "http://localhost:8642");
		HttpURLConnection conn = null;
		try {
			// objectPath is appended as it stands, so it must already be a valid path segment.
			conn = (HttpURLConnection) new URL(base + "/" + objectPath).openConnection();
			conn.setRequestMethod(action.name());
			conn.setRequestProperty("Content-Type", "application/json");
			conn.setDoOutput(true);
			// A null payload sends an empty body.
			byte[] bytes = payload == null ? new byte[0] : payload.getBytes("UTF-8");
			// A payload file is streamed rather than held in memory.
			conn.setFixedLengthStreamingMode(payloadFile != null ? (int) payloadFile.length() : bytes.length);
			OutputStream out = conn.getOutputStream();
			if (payloadFile != null) {
				InputStream in = new FileInputStream(payloadFile);
				IOUtil.copy(in, out);
				in.close();
			} else {
				out.write(bytes);
			}
			out.close();
			int code = conn.getResponseCode();
			// A 4xx reply isn't caught here: HttpURLConnection.getInputStream throws for it, so it
			// ends in the IOException branch as a network error.
			if (code >= 500) {
				return new RestResult(null, "Server error " + code, true);
			}
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			IOUtil.copy(conn.getInputStream(), body);
			JSONObject json = new JSONObject(body.toString("UTF-8"));
			// An "error" field gives the result an error text but leaves the server-or-net flag
			// false.
			return new RestResult(json, json.has("error") ? json.optString("error") : null, false);
		} catch (IOException e) {
			return new RestResult(null, "Network error: " + e.getMessage(), true);
		} catch (JSONException e) {
			// An unparsable reply is an error, but not a server-or-net one.
			return new RestResult(null, "Invalid server reply: " + e.getMessage(), false);
		} finally {
			// Runs on every path, including the early 5xx return.
			if (conn != null) conn.disconnect();
		}
	}
}
