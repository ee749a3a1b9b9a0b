/*
 * On any broadcast it receives, starts the OnBootReceive service with the receiving context.
 */
package net.welnebex.android.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class WelneBexBootReceiver extends BroadcastReceiver 
{
	@Override
	public void onReceive(Context cntx, Intent intent) 
	{
		Intent i = new Intent(cntx, OnBootReceive.class);
		cntx.startService(i);
	}

}
