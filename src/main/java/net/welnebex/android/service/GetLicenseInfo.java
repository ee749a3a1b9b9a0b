/*
 * Loads the user's licence in the background: the panel member id and the client version are
 * posted with a blocking RestRequest. When checkNoErrors accepts the reply, the whole reply object
 * is read into a WelneBexLicense; otherwise the result is null.
 */
package net.welnebex.android.service;

import android.content.Context;

import kankan.wheel.R;

import net.welnebex.android.model.User;
import net.welnebex.android.model.WelneBexLicense;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * surveyanalytics.welnebex.getLicense: request {panelMemberID, WelneBex-Client-Version}; reply: the licence object itself (its module flags). Returns null on error.
 */
public class GetLicenseInfo extends WelneBexAsyncTask<User, Integer, WelneBexLicense> {

	private static final String GET_LICENSE_METHOD_NAME = "surveyanalytics.welnebex.getLicense";

	public GetLicenseInfo(Context context, IWelneBexAsyncTaskListener<WelneBexLicense> handler) {
		super(context, handler);
	}

	@Override
	protected WelneBexLicense doInBackground(User... param) {
		JSONObject json = new JSONObject();
		try {
			json.put("panelMemberID", param[0].getPanelMemberID());
			// appVersion comes from the base task and lets the server answer for this client
			// version.
			json.put("WelneBex-Client-Version", appVersion);
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}

		RestRequest request = new RestRequest();
		request.setAction(RestAction.POST);
		request.setPayload(json.toString());
		request.setObjectPath(GET_LICENSE_METHOD_NAME);
		RestResult result = request.getData(null);

		WelneBexLicense license = null;
		if (checkNoErrors(result)) {
			license = new WelneBexLicense();
			// The reply is the licence itself, not wrapped under a key, so the whole response
			// object is read.
			license.fromJSONObj(result.getResponse(), null);
		}
		return license;
	}

	@Override
	protected int getProgressMessageId() {
		return R.string.progress_loading_license;
	}

	@Override
	protected void handleSuccess(WelneBexLicense result) {
	}

	@Override
	protected void handleError(WelneBexLicense result) {
	}
}
