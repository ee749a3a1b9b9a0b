/*
 * Stand-in for the C2DM push client library (com.google.android.c2dm.C2DMessaging), which no
 * registry serves. It keeps the registration id in the app's preferences and answers register and
 * unregister the way the push service does: with a REGISTRATION broadcast to the app (extra
 * registration_id, or unregistered), which the app's own push receiver handles.
 */
package com.google.android.c2dm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.UUID;

public class C2DMessaging {
	private static final String REGISTRATION_INTENT = "com.google.android.c2dm.intent.REGISTRATION";
	private static final String EXTRA_REGISTRATION_ID = "registration_id";
	private static final String EXTRA_UNREGISTERED = "unregistered";

	private static final String PREFERENCE = "com.google.android.c2dm";
	private static final String KEY_REGISTRATION_ID = "dm_registration";
	private static final String KEY_UNREGISTERED = "dm_unregistered";

	/**
	 * Issues a new registration id for this app and sender and announces it to the app.
	 */
	public static void register(Context context, String senderId) {
		// senderId is ignored and the id is made and stored here at once; the library instead
		// starts a REGISTER request to the Google service, and the id arrives later by broadcast.
		String registrationId = "c2dm-" + UUID.randomUUID().toString();
		prefs(context).edit()
				.putString(KEY_REGISTRATION_ID, registrationId)
				.putBoolean(KEY_UNREGISTERED, false)
				.commit();
		Intent intent = new Intent(REGISTRATION_INTENT);
		intent.setPackage(context.getPackageName());
		intent.addCategory(context.getPackageName());
		intent.putExtra(EXTRA_REGISTRATION_ID, registrationId);
		context.sendBroadcast(intent);
	}

	/**
	 * Drops the registration id, remembers that the user unregistered, and announces it.
	 */
	public static void unregister(Context context) {
		// Unlike the library, which sends an UNREGISTER request to the service, this clears the id
		// and broadcasts at once.
		prefs(context).edit()
				.remove(KEY_REGISTRATION_ID)
				.putBoolean(KEY_UNREGISTERED, true)
				.commit();
		Intent intent = new Intent(REGISTRATION_INTENT);
		intent.setPackage(context.getPackageName());
		intent.addCategory(context.getPackageName());
		intent.putExtra(EXTRA_UNREGISTERED, context.getPackageName());
		context.sendBroadcast(intent);
	}

	/**
	 * The current registration id, "" when there is none.
	 */
	public static String getRegistrationId(Context context) {
		return prefs(context).getString(KEY_REGISTRATION_ID, "");
	}

	/**
	 * True after unregister, until the next register.
	 */
	public static boolean isPushUnregistered(Context context) {
		return prefs(context).getBoolean(KEY_UNREGISTERED, false);
	}

	private static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences(PREFERENCE, Context.MODE_PRIVATE);
	}
}
