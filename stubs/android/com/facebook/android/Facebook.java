/*
 * Stand-in for the Facebook Android SDK's com.facebook.android.Facebook, which no registry serves.
 * A plain sign-in: authorize completes at once with a generated access token; graph calls
 * (AsyncFacebookRunner, Util.openUrl) go over real HTTP to the graph URL that Util names.
 */
package com.facebook.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import java.util.UUID;

public class Facebook {

	private static final long TOKEN_LIFETIME_SECONDS = 60L * 24 * 60 * 60;

	private final String appId;
	private String accessToken = null;
	private long accessExpires = 0;

	public Facebook(String appId) {
		this.appId = appId;
	}

	/**
	 * Signs in without a dialog: a new token, valid for 60 days, goes to listener.onComplete.
	 */
	public void authorize(Activity activity, String[] permissions, DialogListener listener) {
		// The SDK's authorize opens the Facebook app or a login dialog and reports later; here the
		// activity and permissions are ignored, no UI is shown, and onComplete runs before
		// authorize returns.
		setAccessToken(appId + "-" + UUID.randomUUID().toString());
		setAccessExpires(System.currentTimeMillis() + TOKEN_LIFETIME_SECONDS * 1000);
		Bundle values = new Bundle();
		values.putString("access_token", accessToken);
		values.putString("expires_in", String.valueOf(TOKEN_LIFETIME_SECONDS));
		listener.onComplete(values);
	}

	/**
	 * authorize never leaves an activity running, so there is nothing to finish here.
	 */
	public void authorizeCallback(int requestCode, int resultCode, Intent data) {
	}

	/**
	 * A token that is set and not past its expiry (0 = no expiry).
	 */
	public boolean isSessionValid() {
		return accessToken != null
				&& (accessExpires == 0 || System.currentTimeMillis() < accessExpires);
	}

	public String getAccessToken() {
		return accessToken;
	}

	public void setAccessToken(String token) {
		accessToken = token;
	}

	public long getAccessExpires() {
		return accessExpires;
	}

	public void setAccessExpires(long time) {
		accessExpires = time;
	}

	public static interface DialogListener {
		public void onComplete(Bundle values);

		public void onFacebookError(FacebookError e);

		public void onError(DialogError e);

		public void onCancel();
	}
}
