/*
 * fromJSONArray turns a server JSON array into topics, making one topic per object entry and
 * filling it through fromJSONObj, which ignores its type argument.
 */
package net.welnebex.android.model;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A discussion forum topic. JSON keys: id, title, text.
 */
public class ForumTopic {
	private long id;
	private String title;
	private String text;

	/**
	 * Missing keys give 0 or "".
	 */
	public void fromJSONObj(JSONObject json, String type) {
		id = json.optLong("id");
		title = json.optString("title");
		text = json.optString("text");
	}

	/**
	 * Entries that are not objects are skipped.
	 */
	public static List<ForumTopic> fromJSONArray(JSONArray array) {
		List<ForumTopic> topics = new ArrayList<ForumTopic>();
		// Because non-object entries are skipped, the list can be shorter than the array, and an
		// empty array gives an empty list.
		for (int i = 0; i < array.length(); i++) {
			JSONObject json = array.optJSONObject(i);
			if (json != null) {
				ForumTopic topic = new ForumTopic();
				topic.fromJSONObj(json, null);
				topics.add(topic);
			}
		}
		return topics;
	}
}
