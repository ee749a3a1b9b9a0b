/*
 * Checks how WelneBexActivity.enableDataCollection turns the user's allowed meterings and the
 * licence's grants into alarms, and what SubmitHyperProfileService posts when its alarm fires.
 * Alarms are read from ShadowAlarmManager by the service class their PendingIntent targets, and
 * run() executes that service synchronously with the alarm's own intent. TrafficStats totals are
 * set before and after the net counter samples, so the posted netUsage is an exact difference.
 * UserRecordUpdates changes the user between calls, and each later enableDataCollection must
 * re-arm or cancel to match.
 */
package net.welnebex.android.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.ListView;

import kankan.wheel.R;

import net.welnebex.android.AppTestBase;
import net.welnebex.android.WelneBex;
import net.welnebex.android.model.User;
import net.welnebex.android.netcounter.NetCounterService;
import net.welnebex.android.service.SubmitHyperProfileService;
import net.welnebex.android.service.UserRecordUpdates;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowTrafficStats;

/**
 * Data collection: the panelist's choice on the opt-in screen, the schedule enableDataCollection
 * sets from what the user allows and the licence grants, and what SubmitHyperProfileService posts
 * when the schedule fires.
 */
public class DataCollectionTest extends AppTestBase {

	/**
	 * One day in milliseconds, which is both the submit interval and the offset of the next submit
	 * from the last one.
	 */
	private static final long DAY = 24 * 60 * 60 * 1000L;

	@Test
	public void scheduleCarriesTheAllowedLicensedFlagsAndIsCancelledWhenNoneIsLeft() throws Exception {
		User user = signInPanelist(); // allows both meterings, licensed for both
		Context ctx = WelneBex.getContext();
		ShadowAlarmManager alarms = shadowOf((AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE));
		// These are the totals before the net counter's first sample. The later 1600 and 550 give
		// deltas of 600 and 150.
		ShadowTrafficStats.setTotalRxBytes(1000);
		ShadowTrafficStats.setTotalTxBytes(400);

		WelneBexActivity.enableDataCollection(ctx);
		ScheduledAlarm submit = alarmFor(alarms, SubmitHyperProfileService.class);
		assertEquals(DAY, submit.getTriggerAtMs()); // never submitted before: a day after 0
		assertEquals(DAY, submit.getIntervalMs());
		run(NetCounterService.class, alarmFor(alarms, NetCounterService.class)); // the net usage alarm samples
		ShadowTrafficStats.setTotalRxBytes(1600);
		ShadowTrafficStats.setTotalTxBytes(550);
		run(SubmitHyperProfileService.class, submit);
		JSONObject posted = lastPosted();
		assertEquals(1001, posted.getLong("panelMemberID"));
		assertTrue(posted.has("runningApps") && posted.getJSONArray("installedApps").toString().contains(ctx.getPackageName()));
		// The posted deltas are 1600 − 1000 = 600 received bytes and 550 − 400 = 150 sent bytes.
		assertEquals("{\"rxBytes\":600,\"txBytes\":150}", posted.getJSONObject("netUsage").toString());
		// A successful submit stores its time, and the next schedule is counted from that time.
		long submittedOn = SubmitHyperProfileService.lastSubmittedOn(ctx);
		assertTrue(submittedOn > 0);

		// the licence no longer grants bandwidth metering: apps only, a day after the last submit
		new UserRecordUpdates(new JSONObject("{\"license\":{\"applicationMetering\":true}}")).updateUser(user);
		WelneBexActivity.enableDataCollection(ctx);
		submit = alarmFor(alarms, SubmitHyperProfileService.class);
		// For example, a last submit at T gives a first trigger at T + 86,400,000.
		assertEquals(submittedOn + DAY, submit.getTriggerAtMs());
		// Without bandwidth metering, the net counter alarm is cancelled as well.
		assertNull(alarmFor(alarms, NetCounterService.class));
		run(SubmitHyperProfileService.class, submit);
		posted = lastPosted();
		assertTrue(posted.has("installedApps"));
		assertFalse(posted.has("netUsage"));

		// the user no longer allows app metering: nothing is left and the schedule is cancelled
		new UserRecordUpdates(new JSONObject("{\"allowAppMetering\":false}")).updateUser(user);
		WelneBexActivity.enableDataCollection(ctx);
		assertNull(alarmFor(alarms, SubmitHyperProfileService.class));
	}

	@Test
	public void theOptInFromHomeStoresTheChoiceAndSchedulesOnlyWhatIsAllowed() throws Exception {
		signInPanelist(); // allows both meterings, licensed for both
		Home home = Robolectric.buildActivity(Home.class).setup().get();
		idle();
		// On its first launch, Home for a metering-licensed user opens the opt-in screen.
		Intent toOptIn = shadowOf(home).getNextStartedActivity();
		assertEquals(DataCollectOptIn.class.getName(), toOptIn.getComponent().getClassName());
		ShadowAlarmManager alarms = shadowOf((AlarmManager) home.getSystemService(Context.ALARM_SERVICE));
		assertNull(alarmFor(alarms, SubmitHyperProfileService.class)); // nothing before the panelist chooses

		DataCollectOptIn optIn = Robolectric.buildActivity(DataCollectOptIn.class, toOptIn).setup().get();
		ListView meterings = optIn.findViewById(R.id.optinListView);
		assertEquals(2, meterings.getCount());
		assertTrue(meterings.isItemChecked(0) && meterings.isItemChecked(1));
		// Clicking row 0 unchecks application metering, and row 1 (net metering) stays checked.
		meterings.performItemClick(null, 0, 0); // no application metering
		ViewGroup screen = (ViewGroup) meterings.getParent();
		// The confirm button is taken as the view right after the list in their shared parent.
		screen.getChildAt(screen.indexOfChild(meterings) + 1).performClick();
		assertTrue(optIn.isFinishing());

		Intent submit = shadowOf(alarmFor(alarms, SubmitHyperProfileService.class).operation).getSavedIntent();
		// Only net metering was kept, so the submit alarm's extra must equal the net metering flag
		// value.
		assertEquals(SubmitHyperProfileService.getSubmitNetMeteringEnum(), submit.getIntExtra("SubmitHyperProfileService_EXTRA_SUBMIT_ENUM", 0));
		assertNotNull(alarmFor(alarms, NetCounterService.class));
		// The choice is persisted inside the stored user JSON, where a restarted app reads it.
		JSONObject stored = new JSONObject(optIn.getSharedPreferences(User.PREFS_NAME, Context.MODE_PRIVATE).getString(User.PREFS_KEY_USER, "{}"));
		assertFalse(stored.getBoolean("allowAppMetering"));
		assertTrue(stored.getBoolean("allowNetMetering"));

		// A user whose licence is not known yet is offered no data collection.
		WelneBex.UM.getCurrentUser().setLicense(null);
		Surveys surveys = Robolectric.buildActivity(Surveys.class).setup().get();
		RoboMenu menu = new RoboMenu(surveys);
		surveys.onCreateOptionsMenu(menu);
		assertNull(menu.findMenuItem(surveys.getString(R.string.data_collection)));
	}

	/**
	 * Returns the first alarm whose PendingIntent targets the given service, or null. The tests
	 * read null as "cancelled".
	 */
	private static ScheduledAlarm alarmFor(ShadowAlarmManager alarms, Class<?> service) {
		for (ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
			if (shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName().equals(service.getName())) {
				return alarm;
			}
		}
		return null;
	}

	/** Runs the service the alarm would start, with the alarm's intent. */
	private static void run(Class<? extends IntentService> service, ScheduledAlarm alarm) {
		// Creates the IntentService and runs handleIntent synchronously with the alarm's saved
		// intent, as if the alarm had fired.
		Robolectric.buildIntentService(service, shadowOf(alarm.operation).getSavedIntent()).create().handleIntent();
	}

	private JSONObject lastPosted() throws Exception {
		JSONArray posted = serverState("dataCollection");
		// The newest post is the last entry. An empty array makes the index −1, and getJSONObject
		// throws.
		return posted.getJSONObject(posted.length() - 1);
	}
}
