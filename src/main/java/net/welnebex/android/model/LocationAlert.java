/*
 * Describes a place linked to a survey and manages the device-side state for such places. That
 * state covers a list cached in a static field and stored as a JSON array in private
 * SharedPreferences, proximity alerts registered with LocationManager, and a repeating alarm that
 * starts GetLocationAlertService. getSavedLocationAlerts loads the list once and returns the same
 * cached instance afterwards. The save methods append to that list and rewrite the whole stored
 * array. enableLocationAlert registers or removes one proximity alert per saved entry, and
 * clearing wipes both the cache and the stored key.
 */
package net.welnebex.android.model;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.LocationManager;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import net.welnebex.android.controller.JSONenabled;
import net.welnebex.android.service.GetLocationAlertService;
import net.welnebex.android.service.LocationAlertReceiver;
import net.welnebex.android.service.LocationAlertReciverService;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A place with an associated survey; a proximity alert is registered for it
 * so the survey can be offered when the user is near the place.
 */
public class LocationAlert implements JSONenabled, Serializable {
	/**
	 * Also used as the PendingIntent request code, so each alert id gets its own proximity intent.
	 */
	private int id = 0;
	private double latitude = 0;
	private double longitude = 0;
	private long surveyID;
	/**
	 * In feet, and converted to meters only when the proximity alert is registered.
	 */
	private float radius;
	private long locationSurveyID;
	private String displayValue;

	private static final long serialVersionUID = -8100284701082332280L;
	public static final String LOCATIONALERTS_PREFS_KEY = "LOCATIONALERTS_PREFS_KEY";
	public static final String PREF_NAME_LOCATIONALERTS = "LocationAlert_PREF_NAME_LOCATIONALERTS";
	/**
	 * Shared by all callers and filled lazily by getSavedLocationAlerts.
	 */
	private static List<LocationAlert> savedLocationsAlerts = null;

	public LocationAlert() {

	}

	public LocationAlert(int id, double lat, double _long, float radius,long surveyId, String displayValue) {
		this.id = id;
		this.latitude = lat;
		this.longitude = _long;
		this.radius = radius;
		this.surveyID = surveyId;
		this.displayValue = displayValue;
	}

		
	
	public static void setAlramForFetchingLocationAlert(Context cntx, boolean enable) {
		// Get the alarm manager service
		AlarmManager mAm = (AlarmManager) cntx
				.getSystemService(Context.ALARM_SERVICE);

		Intent alramReciver = new Intent(cntx, GetLocationAlertService.class);

		// Request code 0 and the same target make the disable path below build a matching
		// PendingIntent, which is what cancel needs.
		PendingIntent piAlramReciver = PendingIntent.getService(cntx, 0,
				alramReciver, 0);

		if (enable) {
			// Call the alarm manager to set the repeating
			Calendar now = Calendar.getInstance();
			long interval = AlarmManager.INTERVAL_FIFTEEN_MINUTES;
			// The first trigger is the current time, so the service starts at once and then about
			// every fifteen minutes, waking the device.
			mAm.setRepeating(AlarmManager.RTC_WAKEUP, now.getTimeInMillis(),
					interval, piAlramReciver);
		} else {
			mAm.cancel(piAlramReciver);
		}

	}

	static List<LocationAlert> getSavedLocationAlerts(Context cntx) {
		final SharedPreferences prefs = cntx.getSharedPreferences(
				PREF_NAME_LOCATIONALERTS, Context.MODE_PRIVATE);
		if (savedLocationsAlerts != null) {
			return savedLocationsAlerts;
		}

		// The default "" is not a valid JSON array, so a missing key makes parseLocationAlerts
		// return null.
		String savedAlertsStr = prefs
				.getString(LOCATIONALERTS_PREFS_KEY, "");
		savedLocationsAlerts = parseLocationAlerts(savedAlertsStr);
		// On null the cache becomes an empty list and the stored key is removed.
		if (savedLocationsAlerts == null) {
			savedLocationsAlerts = new ArrayList();
			clearSavedLocationAlerts(cntx);
		}

		return savedLocationsAlerts;
	}

	static synchronized void clearSavedLocationAlerts(Context cntx) {
		final SharedPreferences prefs = cntx.getSharedPreferences(
				PREF_NAME_LOCATIONALERTS, Context.MODE_PRIVATE);
		// Needs the cache to be loaded already. Both callers shown have it loaded at this point
		// through getSavedLocationAlerts.
		savedLocationsAlerts.clear();
		SharedPreferences.Editor edt = prefs.edit();

		edt.remove(LOCATIONALERTS_PREFS_KEY);
		edt.commit();
	}

	public static synchronized void saveLocationAlert(Context cntx,	LocationAlert alert) {

		List<LocationAlert> alerts = getSavedLocationAlerts(cntx);

		// No duplicate check is made, so saving the same alert twice stores it twice.
		alerts.add(alert);

		JSONArray alertJsonArray = new JSONArray();
		SharedPreferences prefs = cntx.getSharedPreferences(
				PREF_NAME_LOCATIONALERTS, Context.MODE_PRIVATE);
		// The whole list is reserialized each time, so the stored array always mirrors the cache
		// after a save.
		for (LocationAlert alrt : alerts) {
			alertJsonArray.put(alrt.toJSONObj());
		}
		SharedPreferences.Editor edt = prefs.edit();

		edt.putString(LOCATIONALERTS_PREFS_KEY, alertJsonArray.toString());
		edt.commit();

	}

	public static synchronized void saveLocationsAlerts(Context cntx,
			List<LocationAlert> alerts) {

		List<LocationAlert> oldAlerts = getSavedLocationAlerts(cntx);
		oldAlerts.addAll(alerts);
		JSONArray alertJsonArray = new JSONArray();
		SharedPreferences prefs = cntx.getSharedPreferences(
				PREF_NAME_LOCATIONALERTS, Context.MODE_PRIVATE);
		for (LocationAlert alrt : oldAlerts) {
			alertJsonArray.put(alrt.toJSONObj());
		}
		SharedPreferences.Editor edt = prefs.edit();

		edt.putString(LOCATIONALERTS_PREFS_KEY, alertJsonArray.toString());
		edt.commit();

	}

	/**
	 * enable or disable location alerts
	 * 
	 * @param enable
	 */
	public static void enableLocationAlert(Context cntx, boolean enable) {

		LocationManager lm = (LocationManager) cntx
				.getSystemService(Context.LOCATION_SERVICE);
		// Without a location service nothing is registered, removed or cleared.
		if (lm == null)
			return;
		List<LocationAlert> alerts = getSavedLocationAlerts(cntx);
		if (!enable) {
			for (int i = 0; i < alerts.size(); i++) {
				LocationAlert alert = alerts.get(i);
				Intent intent = new Intent(cntx, LocationAlertReciverService.class);
				// Built from the same service class and alert id as at registration.
				PendingIntent pIntent = PendingIntent.getService(cntx,
						alert.getId(), intent,
						PendingIntent.FLAG_CANCEL_CURRENT);
				lm.removeProximityAlert(pIntent);
			}
			// After removal the saved list is emptied, so a later enable call has nothing to
			// register until alerts are saved again.
			clearSavedLocationAlerts(cntx);

			return;
		}

		for (int i = 0; i < alerts.size(); i++) {
			LocationAlert alert = alerts.get(i);
			Intent intent = new Intent(cntx, LocationAlertReciverService.class);
			intent.putExtra(
					LocationAlertReceiver.EXTRA_LOCATION_SURVEY_ID,
					alert.getLocationSurveyID());
			intent.putExtra(LocationAlertReceiver.EXTRA_LOCATION_ID,
					alert.getId());
			intent.putExtra("LocationAlertReceiver_EXTRA_SURVEY_ID",
					alert.getSurveyId());
			intent.putExtra(LocationAlertReceiver.EXTRA_DISPLAYVALUE,
					alert.getDisplayValue());

			// FLAG_CANCEL_CURRENT replaces any earlier intent for this id, so the new extras take
			// effect.
			PendingIntent pIntent = PendingIntent.getService(cntx,
					alert.getId(), intent, PendingIntent.FLAG_CANCEL_CURRENT);
			// Expiration -1 keeps the alert until it is removed. Example: a radius of 100 feet
			// gives 100 * 0.3048 = 30.48 meters.
			lm.addProximityAlert(alert.getLatitude(), alert.getLongitude(),
					alert.getRadius() * 0.3048f, //convert feet to meters
					-1, pIntent);
		}

	}

	static List<LocationAlert> parseLocationAlerts(String alertArray) {
		List<LocationAlert> alerts = new ArrayList();

		try {
			JSONArray alertArrayJson = new JSONArray(alertArray);
			for (int i = 0; i < alertArrayJson.length(); i++) {
				JSONObject alertJson = alertArrayJson.getJSONObject(i);
				LocationAlert alert = new LocationAlert();
				alert.fromJSONObj(alertJson, "");
				alerts.add(alert);
			}
		} catch (JSONException e) {
			// Any JSON error, including one on a single element, discards the whole list and
			// yields null rather than an empty list.
			alerts = null;
		}

		return alerts;
	}

	@Override
	public String toJSON() {
		JSONObject jsonObj = this.toJSONObj();
		// toJSONObj yields null on failure, which is turned into an empty string here.
		return jsonObj == null ? "" : jsonObj.toString();
	}

	public String getUniqueKeyForAlert() {
		// Example: id 7 and locationSurveyID 12 give "LocId_7LocSurveyId_12".
		return "LocId_" + this.id + "LocSurveyId_"
				+ this.locationSurveyID;
	}

	/**
	 * The same shape fromJSONObj reads: the place fields in a nested "place" object, the survey
	 * ids in the outer one.
	 */
	public JSONObject toJSONObj() {
		JSONObject jsonObj = new JSONObject();
		try {
			JSONObject place = new JSONObject();
			place.put("id", this.id);
			place.put("displayValue", this.displayValue);
			place.put("latitude", this.latitude);
			place.put("longitude",this.longitude);
			place.put("radius",this.radius);
			jsonObj.put("place", place);
			jsonObj.put("surveyID",this.surveyID);
			jsonObj.put("locationSurveyID",this.locationSurveyID);
		} catch (JSONException e) {
			jsonObj = null;
		}
		return jsonObj;
	}

	@Override
	public void fromJSON(String jsonString, String type) {

		try {
			JSONObject jsonObj = new JSONObject(jsonString);
			this.fromJSONObj(jsonObj, type);

		} catch (JSONException e) {

		}
	}

	@Override
	public void fromJSONObj(JSONObject jsonObj, String type) {
		try {
			JSONObject place = jsonObj.optJSONObject("place");
			// Without a place object nothing is set, including the two survey ids in the outer
			// object. A missing key inside stops reading at that field, leaving earlier ones set.
			if (place != null) {
				this.setId(place.getInt("id"));
				this.setDisplayValue(place.getString("displayValue"));
				this.setLatitude(place.getDouble("latitude"));
				this.setLongitude(place.getDouble("longitude"));
				this.setRadius((float)place.getDouble("radius"));
				this.setSurveyId(jsonObj.getLong("surveyID"));
				this.setLocationSurveyID(jsonObj.getLong("locationSurveyID"));
				
			}

		} catch (JSONException e) {

		}
	}

	public static List<LocationAlert> fromJsonArray(JSONArray locations) {
		List<LocationAlert> locationAlerts = new ArrayList();

		LocationAlert locationAlert;
		// An alert is added even if fromJSONObj read nothing, since that method catches its own
		// errors. Only an element that is not an object is skipped.
		for (int count = 0; count < locations.length(); count++) {
			locationAlert = new LocationAlert();
			try {
				locationAlert.fromJSONObj(locations.getJSONObject(count), "");
				locationAlerts.add(locationAlert);
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (Exception ex) {
			}

		}

		return locationAlerts;

	}

	public void setId(int id) {
		this.id = id;
	}

	public int getId() {
		return id;
	}

	public void setLatitude(double lat) {
		this.latitude = lat;
	}

	public double getLatitude() {
		return latitude;
	}

	public void setLongitude(double _long) {
		this.longitude = _long;
	}

	public double getLongitude() {
		return longitude;
	}

	public void setSurveyId(long surveyId) {
		this.surveyID = surveyId;
	}

	public long getSurveyId() {
		return surveyID;
	}
	
	public void setRadius(float radius){
		this.radius = radius;
	}
	
	public float getRadius(){
		return this.radius;
	}
	
	public void setDisplayValue(String displayValue){
		this.displayValue = displayValue;
	}
	
	public String getDisplayValue(){
		return this.displayValue;
	}
	
	public void setLocationSurveyID(long locationSurveyID){
		this.locationSurveyID = locationSurveyID;
	}
	
	public long getLocationSurveyID(){
		return this.locationSurveyID;
	}
}
