/*
 * Keeps the license as the JSON object it was read from, and answers each flag by looking up its
 * key on every call. fromJSONObj therefore needs no list of fields, and toJSONObj returns that
 * same object, which User writes under its license key. Keys that no getter reads are kept and
 * written back unchanged.
 */
package net.welnebex.android.model;

import net.welnebex.android.controller.JSONenabled;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The modules the user's license enables. JSON keys (booleans, missing = false): surveys, profiles,
 * communities, discussions, games, ideaScale, book, rss, rewards, diary, applicationMetering,
 * bandwidthMetering, hyperLocalSurveys, liveHyperLocalSurveys, promptForDefaultLanguage.
 */
public class WelneBexLicense implements JSONenabled {
	/**
	 * Starts as an empty object, so a license never read from JSON reports every flag as false.
	 */
	private JSONObject flags = new JSONObject();

	/**
	 * optBoolean gives false for a missing key and also accepts the strings "true" and "false".
	 */
	public boolean isSurveys()					{ return flags.optBoolean("surveys"); }
	public boolean isProfiles()					{ return flags.optBoolean("profiles"); }
	public boolean isCommunities()				{ return flags.optBoolean("communities"); }
	public boolean isDiscussions()				{ return flags.optBoolean("discussions"); }
	public boolean isGames()					{ return flags.optBoolean("games"); }
	public boolean isIdeaScale()				{ return flags.optBoolean("ideaScale"); }
	public boolean isBook()						{ return flags.optBoolean("book"); }
	public boolean isRSS()						{ return flags.optBoolean("rss"); }
	public boolean isRewards()					{ return flags.optBoolean("rewards"); }
	public boolean isDiary()					{ return flags.optBoolean("diary"); }
	public boolean isApplicationMetering()		{ return flags.optBoolean("applicationMetering"); }
	public boolean isBandwidthMetering()		{ return flags.optBoolean("bandwidthMetering"); }
	public boolean isHyperLocalSurveys()		{ return flags.optBoolean("hyperLocalSurveys"); }
	public boolean isLiveHyperLocalSurveys()	{ return flags.optBoolean("liveHyperLocalSurveys"); }
	public boolean isPromptForDefaultLanguage()	{ return flags.optBoolean("promptForDefaultLanguage"); }

	public JSONObject toJSONObj() {
		return flags;
	}

	public String toJSON() {
		return flags.toString();
	}

	public void fromJSON(String jsonString, String type) {
		try {
			fromJSONObj(new JSONObject(jsonString), type);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * The flags are read lazily from the object kept here.
	 */
	public void fromJSONObj(JSONObject jsonObj, String type) {
		// The given object is kept as it is, not copied, so later changes the caller makes to it
		// show up in the flags and in toJSONObj.
		flags = jsonObj;
	}
}
