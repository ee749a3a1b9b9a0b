/*
 * Collects this device's profile in the background and posts it as one JSON request.
 * onHandleIntent reads a bit set from the intent. It adds installed and running apps when the app
 * bit is set and network byte counts when the net bit is set, then posts the result. Only after a
 * successful post is the network counter reset and the success time stored in private preferences,
 * which lastSubmittedOn reads back. IntentService handles intents one at a time on a worker
 * thread, so these blocking calls stay off the main thread.
 */
package net.welnebex.android.service;

import android.app.ActivityManager;
import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import java.util.List;

import net.welnebex.android.WelneBex;
import net.welnebex.android.model.User;
import net.welnebex.android.netcounter.model.NetCounterModel;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * surveyanalytics.welnebex.submitHyperProfile: request {panelMemberID, installedApps: [{packageName, name}], runningApps: [process names], netUsage: {rxBytes, txBytes}} (apps only with the app metering flag, netUsage only with the net metering flag); reply {}.
 */
public class SubmitHyperProfileService extends IntentService {

	private static final String TAG = "SubmitHyperProfileService";
	private static final String SUBMIT_HYPER_PROFILE_METHOD_NAME = "surveyanalytics.welnebex.submitHyperProfile";
	private static final String EXTRA_SUBMIT_ENUM = "SubmitHyperProfileService_EXTRA_SUBMIT_ENUM";
	private static final String PREF_NAME = "SubmitHyperProfileService_PREF_NAME";
	private static final String LAST_SUBMITTED_ON_KEY = "LAST_SUBMITTED_ON";

	/**
	 * Bit flags combined with OR in the intent extra: 1 sends apps, 2 sends network usage, 3 sends
	 * both, and a missing extra reads as 0, so nothing is done.
	 */
	private static final int SUBMIT_APP_METERING = 1;
	private static final int SUBMIT_NET_METERING = 2;

	public SubmitHyperProfileService() {
		super("net.welnebex.android.service.SubmitHyperProfileService");
	}

	public static int getSubmitAppMeteringEnum() {
		return SUBMIT_APP_METERING;
	}

	public static int getSubmitNetMeteringEnum() {
		return SUBMIT_NET_METERING;
	}

	/**
	 * When the last submit succeeded (ms since the epoch), 0 if never.
	 */
	public static long lastSubmittedOn(Context cntx) {
		return cntx.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).getLong(LAST_SUBMITTED_ON_KEY, 0);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		int submit = intent.getIntExtra(EXTRA_SUBMIT_ENUM, 0);
		User user = WelneBex.UM.getCurrentUser();
		// Without a current user there is no panel member ID to send, so nothing is collected.
		if (user == null || submit == 0) {
			return;
		}

		// Declared outside the try so the same counter can be reset after a successful post; it
		// stays null when the net bit is clear, so no reset happens then.
		NetCounterModel netCounter = null;
		JSONObject json = new JSONObject();
		try {
			json.put("panelMemberID", user.getPanelMemberID());
			if ((submit & SUBMIT_APP_METERING) != 0) {
				PackageManager pm = getPackageManager();
				JSONArray installed = new JSONArray();
				// Flags 0 lists every installed package, and each label is loaded through the
				// package manager and turned into a plain string.
				for (ApplicationInfo app : pm.getInstalledApplications(0)) {
					JSONObject jsonApp = new JSONObject();
					jsonApp.put("packageName", app.packageName);
					jsonApp.put("name", String.valueOf(app.loadLabel(pm)));
					installed.put(jsonApp);
				}
				json.put("installedApps", installed);

				JSONArray running = new JSONArray();
				ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
				List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
				// getRunningAppProcesses can return null, in which case an empty runningApps array
				// is still sent.
				if (processes != null) {
					for (ActivityManager.RunningAppProcessInfo process : processes) {
						running.put(process.processName);
					}
				}
				json.put("runningApps", running);
			}
			if ((submit & SUBMIT_NET_METERING) != 0) {
				netCounter = new NetCounterModel(this);
				netCounter.update();
				JSONObject netUsage = new JSONObject();
				netUsage.put("rxBytes", netCounter.getRxBytes());
				netUsage.put("txBytes", netCounter.getTxBytes());
				json.put("netUsage", netUsage);
			}
		} catch (JSONException e) {
			// A JSON failure sends nothing and leaves the counter and the stored time as they
			// were.
			e.printStackTrace();
			return;
		}

		RestRequest request = new RestRequest();
		request.setAction(RestAction.POST);
		request.setPayload(json.toString());
		request.setObjectPath(SUBMIT_HYPER_PROFILE_METHOD_NAME);
		RestResult result = request.getData(null);
		// On failure the counter is not reset, so these bytes are not counted from zero and are
		// carried into the next submit.
		if (result.hasError()) {
			Log.w(TAG, "Submit failed: " + result.getErrorText());
			return;
		}

		// The bytes sent are counted from zero again.
		if (netCounter != null) {
			netCounter.reset();
		}
		// Written only after success, so lastSubmittedOn gives the last successful submit; commit
		// writes synchronously on this worker thread.
		getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).edit()
				.putLong(LAST_SUBMITTED_ON_KEY, System.currentTimeMillis()).commit();
	}
}
