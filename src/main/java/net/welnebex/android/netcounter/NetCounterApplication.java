/*
 * WelneBex.onCreate creates this once. It owns a single NetCounterModel, handed out through
 * getAdapter, and it starts NetCounterService. updatePolicy is static, so setUpdatePolicy called
 * from anywhere changes the interval that getUpdateInterval returns.
 */
package net.welnebex.android.netcounter;

import android.content.Context;
import android.content.Intent;

import net.welnebex.android.netcounter.model.NetCounterModel;

/**
 * Holds the net counter model and starts its background update service. The update policy says
 * how often the counters are sampled: 1 while a screen of the app is showing, 0 otherwise.
 */
public class NetCounterApplication {

	private static final long FOREGROUND_INTERVAL = 60 * 1000;
	private static final long BACKGROUND_INTERVAL = 15 * 60 * 1000;

	private static int updatePolicy = 0;

	private final Context context;
	private final NetCounterModel model;

	public NetCounterApplication(Context context) {
		// The application context is the one kept, so the model and the service start never hold a
		// shorter-lived context.
		this.context = context.getApplicationContext();
		this.model = new NetCounterModel(this.context);
	}

	/**
	 * The model of the given class, or null for a class this application has none of.
	 */
	public <T> T getAdapter(Class<T> clazz) {
		if (clazz.isInstance(model)) {
			return clazz.cast(model);
		}
		return null;
	}

	/**
	 * Starts the update service, which samples now and sets the next sample by the update policy.
	 */
	public void startService() {
		context.startService(new Intent(context, NetCounterService.class));
	}

	public static void setUpdatePolicy(int policy) {
		updatePolicy = policy;
	}

	/**
	 * The sampling interval of the current update policy.
	 */
	public static long getUpdateInterval() {
		// Only policy 1 gives 60000; policy 0 and every other value give 900000.
		return updatePolicy == 1 ? FOREGROUND_INTERVAL : BACKGROUND_INTERVAL;
	}
}
