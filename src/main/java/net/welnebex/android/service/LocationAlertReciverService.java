/*
 * Passes each proximity alert intent to a new LocationAlertReceiver, with this service as the
 * context, so its blocking work runs on the IntentService worker thread.
 */
package net.welnebex.android.service;

import android.app.IntentService;
import android.content.Intent;

/**
 * Target of the proximity alerts: does LocationAlertReceiver's work (server call, notification)
 * on the service's worker thread instead of the main thread.
 */
public class LocationAlertReciverService extends IntentService {

	public LocationAlertReciverService() {
		super("net.welnebex.android.service.LocationAlertReciverService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		new LocationAlertReceiver().onReceive(this, intent);
	}
}
