/*
 * Fetches the user's diary feed in the background: the panel member id is posted with a blocking
 * RestRequest, and an accepted reply's items array becomes DiaryItem objects. The result is null
 * when the request couldn't be built or checkNoErrors rejected the reply, and empty for a diary
 * with no items.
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
 * surveyanalytics.welnebex.getDiaryFeed: request {panelMemberID}; reply {"items": [diary item {id, author, title, text, commentCount, creationDate, timePosted}]}.
 */
public class GetDiaryItems extends WelneBexAsyncTask<User, Integer, List<DiaryItem>> {

	private static final String GET_DIARY_METHOD_NAME = "surveyanalytics.welnebex.getDiaryFeed";
	private static final String ITEMS_KEY = "items";

	public GetDiaryItems(Context context, IWelneBexAsyncTaskListener<List<DiaryItem>> handler) {
		super(context, handler);
	}

	@Override
	protected List<DiaryItem> doInBackground(User... param) {
		JSONObject json = new JSONObject();
		try {
			// Only the first User passed to execute is used.
			json.put("panelMemberID", param[0].getPanelMemberID());
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}

		RestRequest request = new RestRequest();
		request.setAction(RestAction.POST);
		request.setPayload(json.toString());
		request.setObjectPath(GET_DIARY_METHOD_NAME);
		RestResult result = request.getData(null);

		// Null marks failure for the caller, as opposed to the empty list below.
		List<DiaryItem> items = null;
		if (checkNoErrors(result)) {
			// A reply without the array is an empty diary.
			JSONArray jsonItems = result.getResponse().optJSONArray(ITEMS_KEY);
			items = jsonItems == null ? new ArrayList<DiaryItem>() : DiaryItem.fromJsonArray(jsonItems);
		}
		return items;
	}

	@Override
	protected int getProgressMessageId() {
		return R.string.loading_diary_items;
	}

	@Override
	protected void handleSuccess(List<DiaryItem> result) {
	}

	@Override
	protected void handleError(List<DiaryItem> result) {
	}
}
