/*
 * Holds the user-record changes from a server reply and applies them: updateUser merges the JSON
 * into the given user, then saves that user through the application context.
 */
package net.welnebex.android.service;

import net.welnebex.android.WelneBex;
import net.welnebex.android.model.User;

import org.json.JSONObject;

/**
 * Changes to the user's record sent along with a server reply (its "userRecordUpdates" object).
 * JSON keys: any of User's keys; only those present are applied.
 */
public class UserRecordUpdates {
	private JSONObject updates;

	public UserRecordUpdates(JSONObject updates) {
		this.updates = updates;
	}

	/**
	 * Applies the changes to the user and stores the user again.
	 */
	public void updateUser(User user) {
		user.fromJSONObj(updates, null);
		User.saveForContext(user, WelneBex.getContext());
	}
}
