/*
 * Holds the signed-in panelist. It is saved to preferences and read back as JSON through
 * saveForContext and fromJSON, and it is updated in place from server records. Property listeners
 * hear NeedsProfileUpdate and license listeners hear each new license. toJSONObj writes every
 * field except location and the listeners, and fromJSONObj touches only the keys present, so a
 * save and reload keeps the user, and a partial update leaves the other fields alone.
 */
package net.welnebex.android.model;

import android.content.Context;
import android.location.Location;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import net.welnebex.android.controller.JSONenabled;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The signed-in panelist. JSON keys: panelMemberID, email, password, defaultLanguageID,
 * allowAppMetering, allowNetMetering, passiveUpdateFrequency (seconds), ideaScaleTokenUrl,
 * promptedForLanguage, needsProfileUpdate, license (WelneBexLicense's keys).
 * The location is kept in memory only.
 */
public class User implements JSONenabled {
	private static final String TAG = "User";
	public static final String PREFS_NAME = "WelneBex_USER";
	public static final String PREFS_KEY_USER = "currentUser";

	private long panelMemberID;
	private String email;
	private String password;
	/**
	 * A new user starts with language id 1, which stays until a defaultLanguageID key is read.
	 */
	private UserLanguage defaultLanguage = new UserLanguage(1);
	private boolean allowAppMetering;
	private boolean allowNetMetering;
	/**
	 * 24 * 60 * 60 is 86400 seconds, one day, until a passiveUpdateFrequency key replaces it.
	 */
	private long passiveUpdateFrequency = 24 * 60 * 60;
	private String ideaScaleTokenUrl;
	private boolean promptedForLanguage;
	private boolean needsProfileUpdate;
	/**
	 * Stays null until a license key is read or setLicense is called; while it is null, toJSONObj
	 * leaves the license key out.
	 */
	private WelneBexLicense license;
	private Location location;
	private List<INotifyPropertyChangedCallback> propertyListeners = new ArrayList<INotifyPropertyChangedCallback>();
	private List<UserUpdatedListner> licenseListeners = new ArrayList<UserUpdatedListner>();

	public long getPanelMemberID()				{ return panelMemberID; }
	public void setEmail(String email)			{ this.email = email; }
	public void setPassword(String password)	{ this.password = password; }
	public UserLanguage getDefaultLanguage()	{ return defaultLanguage; }
	public boolean isAllowAppMetering()			{ return allowAppMetering; }
	public boolean isAllowNetMetering()			{ return allowNetMetering; }
	public void setAllowAppMetering(boolean allow)	{ this.allowAppMetering = allow; }
	public void setAllowNetMetering(boolean allow)	{ this.allowNetMetering = allow; }
	public long getPassiveUpdateFrequency()		{ return passiveUpdateFrequency; }
	public String getIdeaScaleTokenUrl()		{ return ideaScaleTokenUrl; }
	public boolean isPromptedForLanguage()		{ return promptedForLanguage; }
	public void setPromptedForLanguage(boolean prompted) { this.promptedForLanguage = prompted; }
	public Location getLocation()				{ return location; }
	public void setLocation(Location location)	{ this.location = location; }
	public WelneBexLicense getLicense()			{ return license; }
	public boolean getNeedsProfileUpdate()		{ return needsProfileUpdate; }

	/**
	 * The license listeners are told of the new license.
	 */
	public void setLicense(WelneBexLicense license) {
		this.license = license;
		// The loop walks a copy, so a listener can remove itself during the callback without a
		// ConcurrentModificationException.
		for (UserUpdatedListner listener : new ArrayList<UserUpdatedListner>(licenseListeners)) {
			listener.licenseChanged(license);
		}
	}

	/**
	 * The property listeners are told "NeedsProfileUpdate" with the new value.
	 */
	private void setNeedsProfileUpdate(boolean needsProfileUpdate) {
		// Listeners are told on every set, even when the value has not changed.
		this.needsProfileUpdate = needsProfileUpdate;
		for (INotifyPropertyChangedCallback listener : new ArrayList<INotifyPropertyChangedCallback>(propertyListeners)) {
			listener.propertyChanged("NeedsProfileUpdate", needsProfileUpdate);
		}
	}

	public void addNotifyPropertyListener(INotifyPropertyChangedCallback listener) {
		// contains compares with equals, so a listener equal to one already added is not added
		// twice.
		if (!propertyListeners.contains(listener)) propertyListeners.add(listener);
	}

	public void removeNotifyPropertyListener(INotifyPropertyChangedCallback listener) {
		propertyListeners.remove(listener);
	}

	public void addLicenseChangedListner(UserUpdatedListner listener) {
		if (!licenseListeners.contains(listener)) licenseListeners.add(listener);
	}

	public void removeLicenseChangedListner(UserUpdatedListner listener) {
		licenseListeners.remove(listener);
	}

	/**
	 * Stores the user's JSON in the app's preferences, where the user manager loads it from.
	 */
	public static void saveForContext(User user, Context context) {
		// commit writes synchronously, so the stored user is complete when this returns; every
		// field that toJSONObj writes is stored, the password included.
		context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit()
				.putString(PREFS_KEY_USER, user.toJSON()).commit();
	}

	public JSONObject toJSONObj() {
		JSONObject json = new JSONObject();
		try {
			json.put("panelMemberID", panelMemberID);
			json.put("email", email);
			json.put("password", password);
			json.put("defaultLanguageID", defaultLanguage.getLanguageId());
			json.put("allowAppMetering", allowAppMetering);
			json.put("allowNetMetering", allowNetMetering);
			json.put("passiveUpdateFrequency", passiveUpdateFrequency);
			json.put("ideaScaleTokenUrl", ideaScaleTokenUrl);
			json.put("promptedForLanguage", promptedForLanguage);
			json.put("needsProfileUpdate", needsProfileUpdate);
			// org.json drops a key whose value is put as null, so a null email, password or url is
			// missing from the JSON, and reading it back keeps that field as it was.
			if (license != null) json.put("license", license.toJSONObj());
		} catch (JSONException e) {
			Log.e(TAG, e.toString());
		}
		return json;
	}

	public String toJSON() {
		return toJSONObj().toString();
	}

	public void fromJSON(String jsonString, String type) {
		try {
			fromJSONObj(new JSONObject(jsonString), type);
		} catch (JSONException e) {
			// A string that is not valid JSON leaves the user unchanged.
			Log.e(TAG, "Exception parsing " + jsonString);
		}
	}

	/**
	 * Only the keys present are applied, so a partial object (a user-record update) changes just
	 * those fields. License and profile-update changes go through their setters and notify.
	 */
	public void fromJSONObj(JSONObject json, String type) {
		try {
			// Using the current value as the default keeps the old id when the key is missing.
			panelMemberID = json.optLong("panelMemberID", panelMemberID);
			if (json.has("email")) email = json.getString("email");
			if (json.has("password")) password = json.getString("password");
			// A new UserLanguage replaces the old one, so a language object held elsewhere keeps
			// the old id.
			if (json.has("defaultLanguageID")) defaultLanguage = new UserLanguage(json.getInt("defaultLanguageID"));
			allowAppMetering = json.optBoolean("allowAppMetering", allowAppMetering);
			allowNetMetering = json.optBoolean("allowNetMetering", allowNetMetering);
			passiveUpdateFrequency = json.optLong("passiveUpdateFrequency", passiveUpdateFrequency);
			if (json.has("ideaScaleTokenUrl")) ideaScaleTokenUrl = json.getString("ideaScaleTokenUrl");
			promptedForLanguage = json.optBoolean("promptedForLanguage", promptedForLanguage);
			// getBoolean throws for a value that is neither a boolean nor the string "true" or
			// "false", which ends parsing before license is read.
			if (json.has("needsProfileUpdate")) setNeedsProfileUpdate(json.getBoolean("needsProfileUpdate"));
			if (json.has("license")) {
				// A fresh license object is built each time, so the license listeners always
				// receive a new instance.
				WelneBexLicense lic = new WelneBexLicense();
				lic.fromJSONObj(json.getJSONObject("license"), null);
				setLicense(lic);
			}
		} catch (JSONException e) {
			Log.e(TAG, "Exception parsing " + e.toString());
		}
	}
}
