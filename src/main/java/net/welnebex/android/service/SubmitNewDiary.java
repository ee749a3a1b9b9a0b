/*
 * Posts a new diary note for a user in the background and returns the whole diary the server sends
 * back. doInBackground builds the request from its two arguments, posts it and turns the reply's
 * items into DiaryItems. It returns null when the JSON can't be built or the reply fails
 * checkNoErrors. Progress text comes from getProgressMessageId, and the two handlers here add
 * nothing of their own.
 */
package net.welnebex.android.service;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import kankan.wheel.R;

import net.welnebex.android.model.DiaryItem;
import net.welnebex.android.model.User;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * surveyanalytics.welnebex.postDiaryFeed: request {panelMemberID, text}; reply {"items": [diary item]} — the user's whole diary, new note included.
 */
public class SubmitNewDiary extends WelneBexAsyncTask<Object, Integer, List<DiaryItem>> {

	private static final String POST_DIARY_METHOD_NAME = "surveyanalytics.welnebex.postDiaryFeed";
	private static final String ITEMS_KEY = "items";

	public SubmitNewDiary(Context context, IWelneBexAsyncTaskListener<List<DiaryItem>> handler) {
		super(context, handler);
	}

	/**
	 * data[0] is the User and data[1] the note text.
	 */
	@Override
	protected List<DiaryItem> doInBackground(Object... data) {
		// Casts fail with ClassCastException if the arguments come in another order or type.
		User user = (User) data[0];
		String text = (String) data[1];

		JSONObject json = new JSONObject();
		try {
			json.put("panelMemberID", user.getPanelMemberID());
			json.put("text", text);
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}

		RestRequest request = new RestRequest();
		request.setAction(RestAction.POST);
		request.setPayload(json.toString());
		request.setObjectPath(POST_DIARY_METHOD_NAME);
		RestResult result = request.getData(null);

		List<DiaryItem> items = null;
		if (checkNoErrors(result)) {
			JSONArray jsonItems = result.getResponse().optJSONArray(ITEMS_KEY);
			// A reply without items gives an empty list, not null, so null still means the request
			// or reply failed.
			items = jsonItems == null ? new ArrayList<DiaryItem>() : DiaryItem.fromJsonArray(jsonItems);
		}
		return items;
	}

	@Override
	protected int getProgressMessageId() {
		return R.string.adding_new_diary_item;
	}

	@Override
	protected void handleSuccess(List<DiaryItem> result) {
	}

	@Override
	protected void handleError(List<DiaryItem> result) {
	}
}
