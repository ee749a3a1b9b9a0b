/*
 * Sends the push registration id to the server as a REST POST on a new thread, and records in
 * private preferences the id last accepted. isPushTokenSentToServer compares the current id with
 * that record, so callers can skip a resend. The record is written only after a reply without
 * error, so a failed send leaves the old id stored and the next check still reports not sent.
 */
package net.welnebex.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.android.c2dm.C2DMessaging;

import net.welnebex.android.model.User;
import net.welnebex.android.service.RestAction;
import net.welnebex.android.service.RestRequest;
import net.welnebex.android.service.RestResult;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * surveyanalytics.welnebex.registerDevice: request {panelMemberID, deviceRegistrationID}; reply {}.
 * Sends the push registration id off the main thread and remembers which id the server has.
 */
public class DeviceRegistrar {

	private static final String TAG = "DeviceRegistrar";
	private static final String REGISTER_DEVICE_METHOD_NAME = "surveyanalytics.welnebex.registerDevice";
	private static final String PREF_NAME = "DeviceRegistrar_PREF_NAME";
	private static final String SENT_TOKEN_KEY = "SENT_TOKEN";

	/**
	 * True when the current registration id is the one last sent to the server.
	 */
	public static boolean isPushTokenSentToServer(Context context) {
		String registrationId = C2DMessaging.getRegistrationId(context);
		// An empty current id is never reported as sent, whatever the preferences hold.
		return !"".equals(registrationId)
				&& registrationId.equals(prefs(context).getString(SENT_TOKEN_KEY, null));
	}

	/**
	 * Does nothing without a current user; a failed send is tried again on the next call.
	 */
	public static void registerWithServer(final Context context, final String registrationId) {
		// The user is read on the calling thread before the thread starts, so the payload carries
		// the user that was current at call time.
		final User user = WelneBex.UM.getCurrentUser();
		if (user == null) {
			return;
		}
		// The application context is what the thread keeps, so the thread does not hold on to an
		// activity passed in as context.
		final Context appContext = context.getApplicationContext();
		new Thread(new Runnable() {
			public void run() {
				JSONObject json = new JSONObject();
				try {
					json.put("panelMemberID", user.getPanelMemberID());
					json.put("deviceRegistrationID", registrationId);
				} catch (JSONException e) {
					e.printStackTrace();
					return;
				}
				RestRequest request = new RestRequest();
				request.setAction(RestAction.POST);
				request.setPayload(json.toString());
				request.setObjectPath(REGISTER_DEVICE_METHOD_NAME);
				RestResult result = request.getData(null);
				if (result.hasError()) {
					Log.w(TAG, "Device registration failed: " + result.getErrorText());
				} else {
					// commit writes synchronously, which here happens on the background thread
					// rather than the caller's.
					prefs(appContext).edit().putString(SENT_TOKEN_KEY, registrationId).commit();
				}
			}
		}).start();
	}

	private static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
	}
}
