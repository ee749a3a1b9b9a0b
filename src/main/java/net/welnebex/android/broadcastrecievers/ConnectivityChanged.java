/*
 * Reacts to connectivity broadcasts by starting a SubmitResponseInQue task when the network is
 * reported up and no such task reports itself as started.
 */
package net.welnebex.android.broadcastrecievers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import net.welnebex.android.service.SubmitResponseInQue;

/**
 * Submits queued responses once connectivity is available again.
 */
public class ConnectivityChanged extends BroadcastReceiver {
	
	@Override
	public void onReceive(Context cntx, final Intent intent) {
		boolean noConnectivity = intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
		// A broadcast without the extra reads as connected, because the default is false.
		if(!noConnectivity && !SubmitResponseInQue.isStarted())
		{
			 SubmitResponseInQue queTask = new SubmitResponseInQue(cntx);
			 queTask.execute();
		}
	}

}
