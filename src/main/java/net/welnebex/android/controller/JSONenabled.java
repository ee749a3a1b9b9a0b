/*
 * User and WelneBexLicense implement this so that they can be stored as JSON text and restored
 * from it.
 */
package net.welnebex.android.controller;

import org.json.JSONObject;

/**
 * A model that writes itself to JSON and reads itself back from a JSON string or object.
 */
public interface JSONenabled {
	public String toJSON();

	public void fromJSON(String jsonString, String type);

	public void fromJSONObj(JSONObject jsonObj, String type);
}
