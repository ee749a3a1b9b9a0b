/*
 * Keeps cumulative received and sent byte counters in a private preferences file. update reads the
 * TrafficStats totals, adds their growth since the stored baseline totals to the counters, and
 * stores the new totals as the next baseline; reset zeroes the counters and the getters read them.
 * update and reset both lock on the class, so a background sample and a call from a screen can't
 * interleave their read-modify-write. The static alarm methods keep an on/off flag in the same
 * file and schedule NetCounterService through one PendingIntent, so a cancel matches what was set.
 */
package net.welnebex.android.netcounter.model;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.TrafficStats;
import android.os.SystemClock;

import net.welnebex.android.netcounter.NetCounterApplication;
import net.welnebex.android.netcounter.NetCounterService;

/**
 * Counts the device's received and sent bytes from the TrafficStats totals. Those totals restart
 * at boot, so each sample adds the growth since the previous sample to counters kept in
 * preferences; the net usage alarm takes samples in the background.
 */
public class NetCounterModel {

	private static final String PREF_NAME = "NetCounterModel_PREF_NAME";
	private static final String RX_KEY = "RX_BYTES";
	private static final String TX_KEY = "TX_BYTES";
	private static final String LAST_RX_KEY = "LAST_TOTAL_RX_BYTES";
	private static final String LAST_TX_KEY = "LAST_TOTAL_TX_BYTES";
	private static final String ALARM_KEY = "NET_USAGE_ALARM";

	/**
	 * Application context, so the model never holds on to the activity or service that created it.
	 */
	private final Context context;

	public NetCounterModel(Context context) {
		this.context = context.getApplicationContext();
	}

	/**
	 * Adds the traffic since the last sample. Totals below the last sample mean a reboot, so the
	 * whole total is new traffic.
	 */
	public void update() {
		synchronized (NetCounterModel.class) {
			long totalRx = TrafficStats.getTotalRxBytes();
			long totalTx = TrafficStats.getTotalTxBytes();
			// Nothing is stored here, so the next supported sample still measures from the last
			// saved baseline.
			if (totalRx < 0 || totalTx < 0) {
				return; // not supported on this device
			}
			SharedPreferences prefs = prefs(context);
			// On the very first sample there is no baseline, so it defaults to the current total
			// and adds 0; counting starts from the first sample, not from boot.
			long lastRx = prefs.getLong(LAST_RX_KEY, totalRx);
			long lastTx = prefs.getLong(LAST_TX_KEY, totalTx);
			// Example: baseline 8000 and total 9000 adds 1000; after a reboot, a total of 3000 is
			// below 8000, so all 3000 is added. Counters and baselines go into one commit, so they
			// never get out of step.
			prefs.edit()
					.putLong(RX_KEY, prefs.getLong(RX_KEY, 0) + (totalRx >= lastRx ? totalRx - lastRx : totalRx))
					.putLong(TX_KEY, prefs.getLong(TX_KEY, 0) + (totalTx >= lastTx ? totalTx - lastTx : totalTx))
					.putLong(LAST_RX_KEY, totalRx)
					.putLong(LAST_TX_KEY, totalTx)
					.commit();
		}
	}

	/** Bytes received since the counters were last reset. */
	public long getRxBytes() {
		return prefs(context).getLong(RX_KEY, 0);
	}

	/** Bytes sent since the counters were last reset. */
	public long getTxBytes() {
		return prefs(context).getLong(TX_KEY, 0);
	}

	/**
	 * Starts counting anew from the current totals.
	 */
	public void reset() {
		synchronized (NetCounterModel.class) {
			// Only the counters are zeroed; the baselines stay, so the next update still measures
			// from the previous sample.
			prefs(context).edit().putLong(RX_KEY, 0).putLong(TX_KEY, 0).commit();
		}
	}

	public static boolean isNetUsageAlarmSet(Context cntx) {
		// False until the alarm has been set once.
		return prefs(cntx).getBoolean(ALARM_KEY, false);
	}

	/**
	 * Turns background sampling on: the next sample comes after the interval of the current update
	 * policy (NetCounterService sets each following one).
	 */
	public static void setNetUsageAlram(Context cntx) {
		// The flag is written before scheduling because NetCounterService reads it to decide
		// whether to set the alarm again.
		prefs(cntx).edit().putBoolean(ALARM_KEY, true).commit();
		AlarmManager mgr = (AlarmManager) cntx.getSystemService(Context.ALARM_SERVICE);
		long interval = NetCounterApplication.getUpdateInterval();
		// ELAPSED_REALTIME doesn't wake the device, and inexact timing lets the system batch it.
		// Example: an interval of 15 minutes gives a first sample 15 minutes from now. Setting it
		// again with an equal PendingIntent replaces the old alarm, so each service run restarts
		// the schedule with the current interval.
		mgr.setInexactRepeating(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + interval,
				interval, alarmIntent(cntx));
	}

	public static void cancleNetUsageAlram(Context cntx) {
		prefs(cntx).edit().putBoolean(ALARM_KEY, false).commit();
		AlarmManager mgr = (AlarmManager) cntx.getSystemService(Context.ALARM_SERVICE);
		// This matches the scheduled alarm because alarmIntent builds an equal intent each time.
		mgr.cancel(alarmIntent(cntx));
	}

	private static PendingIntent alarmIntent(Context cntx) {
		Intent intent = new Intent(cntx, NetCounterService.class);
		// Same component, request code 0 and no flags each time, so setting and cancelling both
		// refer to the same PendingIntent.
		return PendingIntent.getService(cntx, 0, intent, 0);
	}

	private static SharedPreferences prefs(Context cntx) {
		return cntx.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
	}
}
