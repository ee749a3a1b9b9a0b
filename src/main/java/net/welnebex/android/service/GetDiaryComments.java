/*
 * Fetches the comments of one diary item in the background. doInBackground builds the request from
 * the user's panel member id and the item id, posts it with a blocking RestRequest on the task's
 * worker thread, and, if checkNoErrors accepts the result, turns the comments array into
 * DiaryComment objects. A null result means the request could not be built or was rejected;
 * handleSuccess and handleError add nothing of their own.
 */
package net.welnebex.android.service;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import kankan.wheel.R;

import net.welnebex.android.model.DiaryComment;
import net.welnebex.android.model.User;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * surveyanalytics.welnebex.getDiaryFeedComments: request {panelMemberID, topicID}; reply {"comments": [comment {id, text, sourceID, sourceName, creationDate "yyyy-MM-dd HH:mm:ss.S"}]}.
 */
public class GetDiaryComments extends WelneBexAsyncTask<Object, Integer, List<DiaryComment>> {

	private static final String GET_COMMENTS_METHOD_NAME = "surveyanalytics.welnebex.getDiaryFeedComments";
	private static final String COMMENTS_KEY = "comments";

	public GetDiaryComments(Context context, IWelneBexAsyncTaskListener<List<DiaryComment>> handler) {
		super(context, handler);
	}

	/**
	 * data[0] is the User and data[1] the Integer id of the diary item.
	 */
	@Override
	protected List<DiaryComment> doInBackground(Object... data) {
		User user = (User) data[0];
		// The cast unboxes, so data[1] must be a non-null Integer.
		int topicID = (Integer) data[1];

		JSONObject json = new JSONObject();
		try {
			json.put("panelMemberID", user.getPanelMemberID());
			json.put("topicID", topicID);
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}

		RestRequest request = new RestRequest();
		request.setAction(RestAction.POST);
		request.setPayload(json.toString());
		request.setObjectPath(GET_COMMENTS_METHOD_NAME);
		// A blocking network call; it is fine here only because doInBackground runs off the main
		// thread.
		RestResult result = request.getData(null);

		// Null stays the result whenever checkNoErrors rejects the reply, unlike an empty list,
		// which means success with no comments.
		List<DiaryComment> comments = null;
		if (checkNoErrors(result)) {
			// A reply without the array is an item with no comments.
			JSONArray jsonComments = result.getResponse().optJSONArray(COMMENTS_KEY);
			comments = jsonComments == null ? new ArrayList<DiaryComment>() : DiaryComment.fromJsonArray(jsonComments);
		}
		return comments;
	}

	@Override
	protected int getProgressMessageId() {
		return R.string.progress_loading_comments;
	}

	@Override
	protected void handleSuccess(List<DiaryComment> result) {
	}

	@Override
	protected void handleError(List<DiaryComment> result) {
	}
}
