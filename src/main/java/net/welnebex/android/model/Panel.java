/*
 * A read-only value filled from a JSON object by fromJSONObj and read through its getters; the
 * type argument is not used.
 */
package net.welnebex.android.model;

import org.json.JSONObject;

/**
 * A panel (community) the user belongs to. JSON keys: title, subtitle, listLogo (image URL).
 */
public class Panel {
	private String title;
	private String subtitle;
	private String listLogo;

	public String getTitle()		{ return title; }
	public String getSubtitle()		{ return subtitle; }
	public String getListLogo()		{ return listLogo; }

	/**
	 * Missing keys give 0 or "".
	 */
	public void fromJSONObj(JSONObject json, String type) {
		title = json.optString("title");
		subtitle = json.optString("subtitle");
		listLogo = json.optString("listLogo");
	}
}
