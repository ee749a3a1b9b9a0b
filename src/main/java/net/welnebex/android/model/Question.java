/*
 * A serializable question filled from server JSON and written back, with its response, by
 * toJsonObj. fromJSONObj applies only the keys present: it rebuilds the answer list when answers
 * is given and refills the existing Response in place. getDisplayQuestionText caches its result in
 * displayText, which is reset when the text changes. The result depends on the user who is current
 * at the first call.
 */
package net.welnebex.android.model;

import android.util.Log;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import net.welnebex.android.WelneBex;
import net.welnebex.arabic.ArabicUtilities;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One question of a section: its text, its answers and the response given.
 * JSON keys: questionID, text, answers (array of Answer), response (Response's keys, optional).
 */
public class Question implements Serializable {
	private static final long serialVersionUID = 1L;
	private static final String TAG = "Question";
	private long questionId;
	private String questionText;
	/**
	 * Null means not yet computed for the current text.
	 */
	private String displayText = null;
	private List<Answer> answers = new ArrayList<Answer>();
	private Response response = new Response();

	public long getQuestionId()					{ return questionId; }
	public String getQuestionText()				{ return questionText; }
	public List<Answer> getAnswers()			{ return answers; }
	public Response getResponse()				{ return response; }
	public void setResponse(Response response)	{ this.response = response; }

	/**
	 * True when the user's default language is right-to-left and the text has Arabic letters.
	 * A current user must exist.
	 */
	public boolean isLangRTL() {
		User user = WelneBex.UM.getCurrentUser();
		// Both must hold: with the RTL language but no Arabic letters, the text is shown unchanged
		// and not reshaped.
		return UserLanguage.isRTL(user.getDefaultLanguage().getLanguageId())
				&& ArabicUtilities.hasArabicLetters(questionText);
	}

	/**
	 * The text, reshaped for display when it is right-to-left. Computed once.
	 */
	public String getDisplayQuestionText() {
		if (displayText == null) {
			displayText = isLangRTL() ? ArabicUtilities.reshape(questionText) : questionText;
		}
		return displayText;
	}

	public JSONObject toJsonObj() {
		JSONObject json = new JSONObject();
		try {
			json.put("questionID", questionId);
			json.put("text", questionText);
			JSONArray jsonAnswers = new JSONArray();
			for (Answer answer : answers) {
				jsonAnswers.put(answer.toJSONObj());
			}
			json.put("answers", jsonAnswers);
			// The response is always written, even when empty; its null text and URI drop out of
			// the JSON.
			json.put("response", response.toJSONObj());
		} catch (JSONException e) {
			Log.e(TAG, e.toString());
		}
		return json;
	}

	/**
	 * Missing keys leave the field as it was; a missing response leaves the current one.
	 */
	public void fromJSONObj(JSONObject json, String type) {
		try {
			questionId = json.optLong("questionID", questionId);
			if (json.has("text")) {
				questionText = json.getString("text");
				displayText = null;
			}
			JSONArray jsonAnswers = json.optJSONArray("answers");
			if (jsonAnswers != null) {
				answers = new ArrayList<Answer>();
				for (int i = 0; i < jsonAnswers.length(); i++) {
					Answer answer = new Answer();
					// getJSONObject throws for a non-object entry, which ends parsing and leaves
					// answers partly filled and the response key unread.
					answer.fromJSONObj(jsonAnswers.getJSONObject(i), null);
					answers.add(answer);
				}
			}
			if (json.has("response")) {
				// The Response is refilled in place, so a Response object taken earlier through
				// getResponse sees the new values.
				response.fromJSONObj(json.getJSONObject("response"));
			}
		} catch (JSONException e) {
			Log.e(TAG, "Exception parsing " + e.toString());
		}
	}
}
