/*
 * Refreshes the saved location alerts from the server on the IntentService worker thread. Nothing
 * happens without a current user or when the request fails. After a good reply, the old
 * registrations and list are dropped, the fetched alerts are saved, and registration is turned
 * back on only if the user's location alert setting allows it.
 */
package net.welnebex.android.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import net.welnebex.android.WelneBex;
import net.welnebex.android.model.LocationAlert;
import net.welnebex.android.model.User;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * surveyanalytics.welnebex.getLocationAlerts: request {panelMemberID}; reply {"items": [{surveyID, locationSurveyID, place: {id, displayValue, latitude, longitude, radius (feet)}}]}.
 * Started by the 15-minute alarm of LocationAlert.setAlramForFetchingLocationAlert.
 */
public class GetLocationAlertService extends IntentService {

	private static final String TAG = "GetLocationAlertService";
	private static final String GET_LOCATION_ALERTS_METHOD_NAME = "surveyanalytics.welnebex.getLocationAlerts";
	private static final String ITEMS_KEY = "items";

	public GetLocationAlertService() {
		super("net.welnebex.android.service.GetLocationAlertService");
	}

	/**
	 * A fetched list replaces the saved alerts and their proximity registrations; on any error the
	 * saved ones stay as they are.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		User user = WelneBex.UM.getCurrentUser();
		if (user == null) {
			return;
		}

		JSONObject json = new JSONObject();
		try {
			json.put("panelMemberID", user.getPanelMemberID());
		} catch (JSONException e) {
			e.printStackTrace();
			return;
		}

		RestRequest request = new RestRequest();
		request.setAction(RestAction.POST);
		request.setPayload(json.toString());
		request.setObjectPath(GET_LOCATION_ALERTS_METHOD_NAME);
		RestResult result = request.getData(null);
		// hasError covers both transport failures and replies carrying an error text, so either
		// keeps the old alerts.
		if (result.hasError()) {
			Log.w(TAG, "Fetching location alerts failed: " + result.getErrorText());
			return;
		}
		// A reply without the array counts as an empty list, which removes all saved alerts.
		JSONArray items = result.getResponse().optJSONArray(ITEMS_KEY);
		if (items == null) {
			items = new JSONArray();
		}

		// Disabling removes the old proximity alerts and clears the saved list.
		LocationAlert.enableLocationAlert(this, false);
		LocationAlert.saveLocationsAlerts(this, LocationAlert.fromJsonArray(items));
		// Defaults to true, so alerts are registered until the user turns the setting off; when it
		// is off, the new list is saved but stays disabled.
		boolean enabled = getSharedPreferences("GLOBAL_PREFERENCES_SETTINGS", Context.MODE_PRIVATE)
				.getBoolean("ENABLE_LOCATION_ALERT_PREF_KEY", true);
		if (enabled) {
			LocationAlert.enableLocationAlert(this, true);
		}
	}
}
