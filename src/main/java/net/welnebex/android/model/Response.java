/*
 * A serializable holder that is changed through its setters and sent as JSON. fromJSONObj calls
 * clear first, so a reply without some key leaves that field empty rather than keeping its old
 * value.
 */
package net.welnebex.android.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The answer given to one question: free text, chosen answer ids, their ranks (parallel to the
 * ids) and the URI of an uploaded file. JSON keys: text, answerIDs, ranks, contentUri.
 * A new or cleared response has empty lists and no text, so it is sent as nothing.
 */
public class Response implements Serializable {
	private static final long serialVersionUID = 1L;
	private String text;
	private List<Long> answerIds;
	private List<Short> ranks;
	private String contentUri;

	public Response() {
		clear();
	}

	public void clear() {
		text = null;
		contentUri = null;
		// clear makes new lists instead of emptying the old ones, so a list taken earlier by
		// getAnswerIds, or given to setAnswerIds, keeps its contents.
		answerIds = new ArrayList<Long>();
		ranks = new ArrayList<Short>();
	}

	public String getText()						{ return text; }
	public void setText(String text)			{ this.text = text; }
	public List<Long> getAnswerIds()			{ return answerIds; }
	public void setAnswerIds(List<Long> ids)	{ this.answerIds = ids; }
	public List<Short> getRanks()				{ return ranks; }
	public void setRanks(List<Short> ranks)		{ this.ranks = ranks; }
	public String getContentUri()				{ return contentUri; }
	public void setContentUri(String uri)		{ this.contentUri = uri; }

	/**
	 * Null text or URI leaves that key out.
	 */
	public JSONObject toJSONObj() throws JSONException {
		JSONObject json = new JSONObject();
		json.put("text", text);
		json.put("contentUri", contentUri);
		// An empty list is written as [], so answerIDs and ranks are always present in the JSON.
		json.put("answerIDs", new JSONArray(answerIds));
		json.put("ranks", new JSONArray(ranks));
		return json;
	}

	public void fromJSONObj(JSONObject json) throws JSONException {
		clear();
		text = json.has("text") ? json.getString("text") : null;
		contentUri = json.has("contentUri") ? json.getString("contentUri") : null;
		JSONArray ids = json.optJSONArray("answerIDs");
		for (int i = 0; ids != null && i < ids.length(); i++) {
			answerIds.add(ids.getLong(i));
		}
		JSONArray rks = json.optJSONArray("ranks");
		for (int i = 0; rks != null && i < rks.length(); i++) {
			// Ranks are read as int and narrowed to short, so a value above 32767 wraps: 40000
			// becomes -25536.
			ranks.add((short) rks.getInt(i));
		}
	}
}
