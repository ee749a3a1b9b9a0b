/*
 * Sends the names of the friends the user chose to invite to the server in the background. The
 * request pairs the current user's panel member id with a JSON array built from the first list
 * passed to execute. The reply is only passed to checkNoErrors and the result is always null, so
 * the listener's result carries no data.
 */
package net.welnebex.android.service;

import android.content.Context;

import java.util.List;

import kankan.wheel.R;

import net.welnebex.android.WelneBex;
import net.welnebex.android.model.User;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * surveyanalytics.welnebex.inviteFriends: request {panelMemberID, friends: [names of the friends invited]}; reply {invited: count}.
 */
public class SubmitFriendInvitesTask extends WelneBexAsyncTask<List<String>, Integer, Void> {

	private static final String INVITE_FRIENDS_METHOD_NAME = "surveyanalytics.welnebex.inviteFriends";

	public SubmitFriendInvitesTask(Context context, IWelneBexAsyncTaskListener<Void> handler) {
		super(context, handler);
	}

	@Override
	protected Void doInBackground(List<String>... param) {
		// Read when the task runs, so a current user must be set at that point.
		User user = WelneBex.UM.getCurrentUser();
		JSONObject json = new JSONObject();
		try {
			json.put("panelMemberID", user.getPanelMemberID());
			// The array keeps the list's order; only the first list passed to execute is sent.
			json.put("friends", new JSONArray(param[0]));
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}

		RestRequest request = new RestRequest();
		request.setAction(RestAction.POST);
		request.setPayload(json.toString());
		request.setObjectPath(INVITE_FRIENDS_METHOD_NAME);
		checkNoErrors(request.getData(null));
		return null;
	}

	@Override
	protected int getProgressMessageId() {
		return R.string.progress_sending_friendinvites;
	}

	@Override
	protected void handleSuccess(Void result) {
	}

	@Override
	protected void handleError(Void result) {
	}
}
