/*
 * Holds a profile value read by fromJSONObj, plus a Response that starts empty; isTextType tells
 * whether the free text or the answer ids apply.
 */
package net.welnebex.android.model;

import org.json.JSONObject;

/**
 * One profile question and the user's value for it. JSON keys: profileID, type ("T" is free
 * text; other types are answered by answer ids in the response), value.
 */
public class Profile {
	private long id;
	private String type;
	private String value;
	private Response response = new Response();

	public long getId()				{ return id; }
	public String getValue()		{ return value; }
	public Response getResponse()	{ return response; }

	public boolean isTextType() {
		// The check ignores case, so "t" is text too, while a missing type gives "" and is not
		// text.
		return "T".equalsIgnoreCase(type);
	}

	/**
	 * Missing keys give 0 or "".
	 */
	public void fromJSONObj(JSONObject json, String type) {
		id = json.optLong("profileID");
		// this.type is needed because the parameter of the same name hides the field, and that
		// parameter itself is ignored.
		this.type = json.optString("type");
		value = json.optString("value");
	}
}
