/*
 * Tells the server in the background that the current user started a survey. No listener is passed
 * to the base task. The request carries the user's panel member id, the survey and invitation ids
 * and the client version. The reply is only passed to checkNoErrors, and the task's result is
 * always null.
 */
package net.welnebex.android.service;

import android.content.Context;

import kankan.wheel.R;

import net.welnebex.android.WelneBex;
import net.welnebex.android.model.Survey;
import net.welnebex.android.model.User;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * surveyanalytics.welnebex.surveyStarted: request {panelMemberID, surveyID, invitationID, WelneBex-Client-Version}; reply {} (no listener; errors are only kept).
 */
public class NotifySurveyStartedTask extends WelneBexAsyncTask<Survey, Integer, Void> {

	private static final String SURVEY_STARTED_METHOD_NAME = "surveyanalytics.welnebex.surveyStarted";

	public NotifySurveyStartedTask(Context context) {
		super(context, null);
	}

	@Override
	protected Void doInBackground(Survey... param) {
		Survey survey = param[0];
		// The user is read when the task runs, not when it is created, so a current user must be
		// set at that point.
		User user = WelneBex.UM.getCurrentUser();

		JSONObject json = new JSONObject();
		try {
			json.put("panelMemberID", user.getPanelMemberID());
			json.put("surveyID", survey.getSurveyID());
			json.put("invitationID", survey.getInvitationID());
			json.put("WelneBex-Client-Version", appVersion);
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}

		RestRequest request = new RestRequest();
		request.setAction(RestAction.POST);
		request.setPayload(json.toString());
		request.setObjectPath(SURVEY_STARTED_METHOD_NAME);
		// The result is checked only so errors are recorded; nothing from the reply is returned.
		checkNoErrors(request.getData(null));
		return null;
	}

	@Override
	protected int getProgressMessageId() {
		return R.string.progress_generic_message;
	}

	@Override
	protected void handleSuccess(Void result) {
	}

	@Override
	protected void handleError(Void result) {
	}
}
