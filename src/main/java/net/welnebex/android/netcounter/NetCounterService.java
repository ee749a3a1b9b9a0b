/*
 * Runs one background net usage sample: NetCounterModel.update adds the traffic since the previous
 * sample, then the alarm is set again, but only while its flag is still on.
 */
package net.welnebex.android.netcounter;

import android.app.IntentService;
import android.content.Intent;

import net.welnebex.android.netcounter.model.NetCounterModel;

/**
 * Background update service: takes one sample of the net usage counters, and while the net usage
 * alarm is on, sets its next sample at the interval of the current update policy.
 */
public class NetCounterService extends IntentService {

	public NetCounterService() {
		// IntentService uses this name for its worker thread, where onHandleIntent runs.
		super("net.welnebex.android.netcounter.NetCounterService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		new NetCounterModel(this).update();
		// Checking the flag first keeps a cancel that ran after this alarm fired from being undone
		// here.
		if (NetCounterModel.isNetUsageAlarmSet(this)) {
			NetCounterModel.setNetUsageAlram(this);
		}
	}
}
