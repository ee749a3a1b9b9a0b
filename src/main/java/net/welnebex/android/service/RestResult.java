/*
 * Holds one request outcome: the parsed body, an error text, and whether the failure came from the
 * network or the server. hasError depends only on the text, so a reply's "error" field, a bad
 * reply and a transport failure all count; only the flag tells them apart.
 */
package net.welnebex.android.service;

import org.json.JSONObject;

/**
 * The outcome of a RestRequest: the reply's JSON body, or an error text. A transport failure or
 * an HTTP 5xx is a server-or-network error; a reply with an "error" string is an error too.
 */
public class RestResult {
	private JSONObject response;
	private String errorText;
	private boolean serverOrNetError;

	/**
	 * Package-private, so only classes in this package, such as RestRequest, create results.
	 */
	RestResult(JSONObject response, String errorText, boolean serverOrNetError) {
		this.response = response;
		this.errorText = errorText;
		this.serverOrNetError = serverOrNetError;
	}

	public JSONObject getResponse()			{ return response; }
	public boolean hasError()				{ return errorText != null; }
	public String getErrorText()			{ return errorText; }
	public boolean hasServerOrNetError()	{ return serverOrNetError; }

	/**
	 * Null when the reply carries no "userRecordUpdates" object.
	 */
	public UserRecordUpdates getUserRecordUpdates() {
		// Also null when there is no body, as after a network error.
		JSONObject updates = response == null ? null : response.optJSONObject("userRecordUpdates");
		return updates == null ? null : new UserRecordUpdates(updates);
	}
}
