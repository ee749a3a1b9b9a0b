/*
 * Drives push registration, pushed survey delivery and boot handling through Robolectric against
 * the loopback test server that AppTestBase exposes through serverState. Each test signs in,
 * starts activities or sends broadcasts, and calls idle() so queued main-looper work runs. It then
 * checks the registration id held by C2DMessaging and the records the server kept. The token send
 * is not finished by idle(), so awaitTokenSent polls DeviceRegistrar's sent flag before any device
 * record is read. boot() and push() stand in for the system: they send the broadcast and run
 * whatever must follow it by hand.
 */
package net.welnebex.android.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.google.android.c2dm.C2DMessaging;

import java.util.HashSet;
import java.util.Set;

import kankan.wheel.R;

import net.welnebex.android.AppTestBase;
import net.welnebex.android.DeviceRegistrar;
import net.welnebex.android.WelneBex;
import net.welnebex.android.ui.Home;
import net.welnebex.android.ui.Surveys;
import net.welnebex.android.ui.TakeSurvey;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Push registration from Home and the options menu, a pushed survey reaching the screen in front
 * (or the notification bar), and boot restoring a stored user's alarms and registration.
 */
public class PushAndBootTest extends AppTestBase {

	/**
	 * The application context that every test uses for registration lookups, broadcasts and system
	 * services.
	 */
	private final Application app = RuntimeEnvironment.getApplication();

	@Test
	public void registrationFromHomeReachesTheServerOnceAndUnregisterFromTheMenuClearsIt() throws Exception {
		signInPanelist();
		Robolectric.buildActivity(Home.class).setup();
		idle();
		// The send completes outside the looper that idle() drains, so it is awaited by polling.
		awaitTokenSent();
		String id = C2DMessaging.getRegistrationId(app);
		// The first device record must carry the id just read and panel member 1001, the signed-in
		// panelist.
		JSONObject device = serverState("devices").getJSONObject(0);
		assertEquals(id, device.getString("deviceRegistrationID"));
		assertEquals(1001, device.getLong("panelMemberID"));

		// Home again keeps the id, which the server has already.
		Robolectric.buildActivity(Home.class).setup();
		idle();
		Thread.sleep(1000); // a second send would reach the loopback server well within this
		assertEquals(id, C2DMessaging.getRegistrationId(app));
		// Exactly one device record proves that the second Home start sent nothing.
		assertEquals(1, serverState("devices").length());

		Surveys screen = Robolectric.buildActivity(Surveys.class).setup().get();
		RoboMenu menu = new RoboMenu(screen);
		screen.onCreateOptionsMenu(menu);
		// The item is found by title, and while an id is registered its title is the unregister
		// text.
		MenuItem push = item(menu, screen.getString(R.string.menu_pushnotif_unregister));
		screen.onOptionsItemSelected(push);
		idle();
		// Unregistering leaves an empty id and clears the sent flag, so onPrepareOptionsMenu turns
		// the same item back into register.
		assertEquals("", C2DMessaging.getRegistrationId(app));
		assertFalse(DeviceRegistrar.isPushTokenSentToServer(app));
		screen.onPrepareOptionsMenu(menu);
		assertEquals(screen.getString(R.string.menu_pushnotif_register), push.getTitle().toString());

		// Once the user unregistered, Home does not register again.
		Robolectric.buildActivity(Home.class).setup();
		idle();
		// The id stays empty, so Home respected the user's unregistration.
		assertEquals("", C2DMessaging.getRegistrationId(app));
	}

	@Test
	public void pushedSurveyAcceptedOpensTakeSurveyAndWithoutScreenBecomesANotification() throws Exception {
		signInPanelist();
		JSONObject survey = null;
		JSONArray seed = serverState("surveys");
		for (int i = 0; i < seed.length(); i++) {
			// Survey 102 is picked from the server's seed. If it is missing, survey stays null and
			// push() throws on toString.
			if (seed.getJSONObject(i).getLong("id") == 102) survey = seed.getJSONObject(i);
		}
		// With Surveys resumed in front, the push takes the foreground path: the action bar item
		// animates and a dialog asks.
		ActivityController<Surveys> front = Robolectric.buildActivity(Surveys.class).setup();
		push("New survey", "Tell us about your visit", survey);

		assertEquals(1, shadowOf((View) front.get().findViewById(R.id.actionbar_item)).getAnimations().size());
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("New survey", shadowOf(dialog).getTitle().toString());
		assertEquals("Tell us about your visit", shadowOf(dialog).getMessage().toString());
		// Accepting starts TakeSurvey from the front screen. Robolectric only records that intent,
		// so the test builds TakeSurvey from it.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		Intent opened = shadowOf(front.get()).getNextStartedActivity();
		assertEquals(TakeSurvey.class.getName(), opened.getComponent().getClassName());
		ActivityController<TakeSurvey> take = Robolectric.buildActivity(TakeSurvey.class, opened).setup();
		idle();
		assertEquals("Question 1 of 4", ((TextView) take.get().findViewById(R.id.actionbar_title)).getText().toString());
		// Opening the survey leaves a started-survey record for id 102 on the server.
		assertEquals(102, serverState("startedSurveys").getJSONObject(0).getLong("surveyID"));

		// Pausing both screens leaves nothing in front, so the second push must become a
		// notification, not a dialog.
		take.pause();
		front.pause();
		push("Another survey", "Tap to take it", survey);
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		assertEquals(1, shadowOf(nm).size());
		// The notification's PendingIntent is unwrapped to the Intent it would send, which must
		// open Surveys with the location alert flag and survey 102.
		Intent opens = shadowOf(shadowOf(nm).getAllNotifications().get(0).contentIntent).getSavedIntent();
		assertEquals(Surveys.class.getName(), opens.getComponent().getClassName());
		assertTrue(opens.getBooleanExtra(Surveys.SURVEYS_FOR_LOCATION_ALERT, false));
		assertEquals(102, opens.getLongExtra(Surveys.EXTRA_SURVEY_ID, 0));
	}

	@Test
	public void bootRearmsAlarmsAndPushForAStoredUserAndDoesNothingWithoutOne() throws Exception {
		// Before anyone signs in, boot must arm no alarm and register no id.
		ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		boot();
		assertTrue(alarms.getScheduledAlarms().isEmpty());
		assertEquals("", C2DMessaging.getRegistrationId(app));

		signInPanelist();
		// A restarted process finds the user in storage only.
		for (String name : new String[] {"currentUser", "loaded"}) {
			// currentUser becomes null and loaded becomes false on the user manager, so the
			// in-memory user is gone and only the stored copy is left for boot to find.
			java.lang.reflect.Field field = WelneBex.UM.getClass().getDeclaredField(name);
			field.setAccessible(true);
			field.set(WelneBex.UM, name.equals("loaded") ? false : null);
		}
		boot();
		Set<String> armed = new HashSet<String>();
		// Each alarm's target class is collected, and both the location alert and hyper profile
		// services must be among them.
		for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
			armed.add(shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
		}
		assertTrue(armed.toString(), armed.contains(GetLocationAlertService.class.getName())
				&& armed.contains(SubmitHyperProfileService.class.getName()));
		// Boot also restarts push registration, and its id must reach the server.
		awaitTokenSent();
		assertEquals(C2DMessaging.getRegistrationId(app), serverState("devices").getJSONObject(0).getString("deviceRegistrationID"));
	}

	/** BOOT_COMPLETED through the manifest's receiver, then the service it starts. */
	private void boot() {
		// The broadcast reaches the manifest receiver, which only asks for OnBootReceive to start.
		// Robolectric records that request without running the service.
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		idle();
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(OnBootReceive.class.getName(), started.getComponent().getClassName());
		// The test therefore creates the service itself and hands the recorded intent to
		// onHandleIntent, then idles so the work it posts runs.
		Robolectric.buildService(OnBootReceive.class, started).create().get().onHandleIntent(started);
		idle();
	}

	/** A push message as the push service delivers it to this app. */
	private void push(String title, String message, JSONObject survey) {
		// The intent is addressed by package and carries the package as its category, so only this
		// app's receiver matches.
		Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(app.getPackageName());
		intent.addCategory(app.getPackageName());
		// The survey travels as JSON text in the "survey" extra, next to the plain title and
		// message extras.
		app.sendBroadcast(intent.putExtra("title", title).putExtra("message", message).putExtra("survey", survey.toString()));
		idle();
	}

	private void awaitTokenSent() throws InterruptedException {
		// It waits at most 200 × 50 ms, about 10 seconds, and then asserts, so a send that never
		// happens fails instead of hanging.
		for (int i = 0; i < 200 && !DeviceRegistrar.isPushTokenSentToServer(app); i++) Thread.sleep(50);
		assertTrue(DeviceRegistrar.isPushTokenSentToServer(app));
	}

	/**
	 * It returns the first item whose title matches exactly, and throws an AssertionError naming
	 * the title instead of returning null.
	 */
	static MenuItem item(RoboMenu menu, String title) {
		for (int i = 0; i < menu.size(); i++) {
			if (title.equals(menu.getItem(i).getTitle().toString())) return menu.getItem(i);
		}
		throw new AssertionError("no menu item " + title);
	}
}
