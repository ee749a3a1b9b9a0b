/*
 * Loads the user's primary panel in the background: the panel member id is posted with a blocking
 * RestRequest, and an accepted reply's "panel" object is read into a Panel. The constructor adapts
 * a GetPrimaryPanelTaskCompletedListener to the base listener type, passing the task, result and
 * error flag through unchanged.
 */
package net.welnebex.android.service;

import android.content.Context;

import kankan.wheel.R;

import net.welnebex.android.model.Panel;
import net.welnebex.android.model.User;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * surveyanalytics.welnebex.getPrimaryPanel: request {panelMemberID}; reply {"panel": {panel}} or {} when the user has none (result null).
 */
public class GetPrimaryPanelTask extends WelneBexAsyncTask<User, Integer, Panel> {

	private static final String GET_PRIMARY_PANEL_METHOD_NAME = "surveyanalytics.welnebex.getPrimaryPanel";
	private static final String PANEL_KEY = "panel";

	/**
	 * A separate listener, so a screen that already listens for another task's result type can
	 * also take this one.
	 */
	public interface GetPrimaryPanelTaskCompletedListener {
		public void primaryPanelAsyncTaskCompleted(Object sender, Panel result, boolean hadError);
	}

	/**
	 * The anonymous adapter forwards all three values as they are, so the error flag is the only
	 * way to tell a failure from a user without a panel.
	 */
	public GetPrimaryPanelTask(Context context, final GetPrimaryPanelTaskCompletedListener listener) {
		super(context, new IWelneBexAsyncTaskListener<Panel>() {
			@Override
			public void asyncTaskCompleted(Object task, Panel result, boolean hasError) {
				listener.primaryPanelAsyncTaskCompleted(task, result, hasError);
			}
		});
	}

	@Override
	protected Panel doInBackground(User... param) {
		JSONObject json = new JSONObject();
		try {
			json.put("panelMemberID", param[0].getPanelMemberID());
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}

		RestRequest request = new RestRequest();
		request.setAction(RestAction.POST);
		request.setPayload(json.toString());
		request.setObjectPath(GET_PRIMARY_PANEL_METHOD_NAME);
		RestResult result = request.getData(null);

		// Null when the request failed and also when the reply has no "panel" object.
		Panel panel = null;
		if (checkNoErrors(result)) {
			// optJSONObject returns null both for a missing key and for a value that isn't an
			// object, so either gives no panel rather than an exception.
			JSONObject jsonPanel = result.getResponse().optJSONObject(PANEL_KEY);
			if (jsonPanel != null) {
				panel = new Panel();
				panel.fromJSONObj(jsonPanel, null);
			}
		}
		return panel;
	}

	@Override
	protected int getProgressMessageId() {
		return R.string.progress_loading_panels;
	}

	@Override
	protected void handleSuccess(Panel result) {
	}

	@Override
	protected void handleError(Panel result) {
	}
}
