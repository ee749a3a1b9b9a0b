/*
 * Stand-in for the Facebook Android SDK's com.facebook.android.AsyncFacebookRunner, which no
 * registry serves: runs a graph GET on a background thread and reports to a RequestListener.
 */
package com.facebook.android;

import android.os.Bundle;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;

public class AsyncFacebookRunner {

	private static final String GRAPH_BASE_URL = "https://graph.facebook.com/";

	private final Facebook fb;

	public AsyncFacebookRunner(Facebook fb) {
		this.fb = fb;
	}

	/**
	 * GETs graphPath (e.g. "me/friends") with the session's token; the listener is called on the
	 * background thread.
	 */
	public void request(final String graphPath, final RequestListener listener) {
		new Thread() {
			@Override
			public void run() {
				Bundle params = new Bundle();
				params.putString("format", "json");
				if (fb.isSessionValid()) {
					params.putString("access_token", fb.getAccessToken());
				}
				try {
					String response = Util.openUrl(GRAPH_BASE_URL + graphPath, "GET", params);
					listener.onComplete(response, null);
				} catch (FileNotFoundException e) {
					listener.onFileNotFoundException(e, null);
				} catch (MalformedURLException e) {
					listener.onMalformedURLException(e, null);
				} catch (IOException e) {
					listener.onIOException(e, null);
				}
			}
		}.start();
	}

	public static interface RequestListener {
		public void onComplete(String response, Object state);

		public void onIOException(IOException e, Object state);

		public void onFileNotFoundException(FileNotFoundException e, Object state);

		public void onMalformedURLException(MalformedURLException e, Object state);

		public void onFacebookError(FacebookError e, Object state);
	}
}
