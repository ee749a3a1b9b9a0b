/*
 * Callback for objects that follow location updates: each update is flagged as the first fix or
 * not, and a separate call tells them when waiting for the first fix stops.
 */
package net.welnebex.android.service;

import android.location.Location;

/**
 * Told by LocationReceiver of each location update, and when waiting for the first fix is cancelled.
 */
public interface ILocationParticipant {
	public void onLocationUpdate(Location location, boolean isFirstFix);

	public void onFirstFixCancelled();
}
