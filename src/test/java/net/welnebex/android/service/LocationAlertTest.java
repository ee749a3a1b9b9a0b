/*
 * The ProximityAlerts shadow records the proximity alerts the app registers, and its flag makes
 * location requests throw. Both are static and cleared before each test. Tests sign in and then
 * run the alert-fetching service by hand with fetchAlerts. proximity fires a recorded alert the
 * way the system would and runs the service it starts. The assertions read the registrations, the
 * stub server's state, notifications and screens.
 */
package net.welnebex.android.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kankan.wheel.R;

import net.welnebex.android.AppTestBase;
import net.welnebex.android.WelneBex;
import net.welnebex.android.model.Survey;
import net.welnebex.android.ui.Surveys;
import net.welnebex.android.ui.TakeSurvey;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLocationManager;

/**
 * Location alerts fetched and registered as proximity alerts, turned off and on from the options
 * menu, a place entered, and the nearby surveys for a location fix.
 */
@Config(shadows = LocationAlertTest.ProximityAlerts.class)
public class LocationAlertTest extends AppTestBase {

	/** Robolectric's LocationManager keeps no proximity alerts; this one keeps them, as the system does. */
	@Implements(LocationManager.class)
	public static class ProximityAlerts extends ShadowLocationManager {
		/**
		 * Each entry holds latitude, longitude, radius and the PendingIntent, in that order. Index
		 * 3 is used for removal and for registeredFor. The list is static so tests can read it
		 * through the class.
		 */
		static final List<Object[]> registered = new ArrayList<Object[]>();
		static boolean denied;

		/** Throws as the system does for an app without the location permission, while denied. */
		@Implementation
		protected void requestLocationUpdates(String provider, long minTime, float minDistance, LocationListener listener) {
			if (denied) throw new SecurityException("no location permission");
			super.requestLocationUpdates(provider, minTime, minDistance, listener);
		}

		@Implementation
		protected void addProximityAlert(double latitude, double longitude, float radius, long expiration, PendingIntent intent) {
			// The expiration is not kept.
			registered.add(new Object[] {latitude, longitude, radius, intent});
		}

		@Implementation
		protected void removeProximityAlert(PendingIntent intent) {
			// Removes every entry registered with an equal PendingIntent.
			registered.removeIf(alert -> alert[3].equals(intent));
		}
	}

	private final Context ctx = RuntimeEnvironment.getApplication();

	@Before
	public void forgetAlerts() {
		// The static list and flag would otherwise carry over from the previous test.
		ProximityAlerts.registered.clear();
		ProximityAlerts.denied = false;
	}

	@Test
	public void alertsFetchedAndRegisteredThenRemovedAndRestoredFromTheMenu() throws Exception {
		signInPanelist();
		fetchAlerts();
		// The stub server gives the panelist two alerts, and each is registered.
		assertEquals(2, ProximityAlerts.registered.size());
		Object[] mall = registeredFor(7);
		assertEquals(40.7306, (Double) mall[0], 1e-9);
		// The expected radius is 1000 * 0.3048 = 304.8, allowing for float rounding.
		assertEquals(1000 * 0.3048f, (Float) mall[2], 1e-3);
		// The saved intent is what the alert will fire. It targets LocationAlertReciverService and
		// carries location survey 501 and survey 105.
		Intent target = shadowOf((PendingIntent) mall[3]).getSavedIntent();
		assertEquals(LocationAlertReciverService.class.getName(), target.getComponent().getClassName());
		assertEquals(501, target.getLongExtra(LocationAlertReceiver.EXTRA_LOCATION_SURVEY_ID, 0));
		assertEquals(105, target.getLongExtra(Surveys.EXTRA_SURVEY_ID, 0));

		// A second fetch replaces the saved alerts and their registrations.
		fetchAlerts();
		// Still 2, not 4, so the old registrations were removed before the new ones were added.
		assertEquals(2, ProximityAlerts.registered.size());

		Surveys screen = Robolectric.buildActivity(Surveys.class).setup().get();
		RoboMenu menu = new RoboMenu(screen);
		screen.onCreateOptionsMenu(menu);
		// The toggle is found by its current title, the disable text while alerts are on.
		MenuItem toggle = PushAndBootTest.item(menu, screen.getString(R.string.disable_location_alert));
		screen.onOptionsItemSelected(toggle);
		// Turning alerts off removes every registration, and the item's title flips to the enable
		// text.
		assertEquals(0, ProximityAlerts.registered.size());
		assertEquals(screen.getString(R.string.enable_location_alert), toggle.getTitle().toString());

		// Turned off, a fetch saves the alerts without registering them; turned on again after a
		// restart, the saved ones are.
		fetchAlerts();
		assertEquals(0, ProximityAlerts.registered.size());
		// With the in-memory list cleared, turning alerts on must load them again. The latitude
		// check below shows the place 7 alert came back whole.
		clearStatic(net.welnebex.android.model.LocationAlert.class, "savedLocationsAlerts", null);
		screen.onOptionsItemSelected(toggle);
		assertEquals(2, ProximityAlerts.registered.size());
		assertEquals(40.7306, (Double) registeredFor(7)[0], 1e-9);
	}

	@Test
	public void enteringAPlaceStartsItsLocationSurveyOnceAndTheNotificationOpensIt() throws Exception {
		signInPanelist();
		fetchAlerts();
		PendingIntent mall = (PendingIntent) registeredFor(7)[3];
		NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);

		// Leaving the place starts no survey and posts no notification.
		proximity(mall, false);
		assertEquals(0, serverState("startedLocationSurveys").length());
		assertEquals(0, shadowOf(nm).size());

		// Two entries in a row give one started survey and one notification, so entering again
		// does not start it again.
		proximity(mall, true);
		proximity(mall, true);
		JSONArray started = serverState("startedLocationSurveys");
		assertEquals(1, started.length());
		assertEquals(7, started.getJSONObject(0).getLong("placeID"));
		assertEquals(501, started.getJSONObject(0).getLong("locationSurveyID"));
		assertEquals(1, shadowOf(nm).size());

		// The notification is posted under the place's id, 7. Its content intent opens Surveys.
		Intent opens = shadowOf(shadowOf(nm).getNotification(7).contentIntent).getSavedIntent();
		assertEquals(Surveys.class.getName(), opens.getComponent().getClassName());
		// Opened with that intent, Surveys starts TakeSurvey for survey 105 once idle has run, and
		// finishes itself.
		Surveys surveys = Robolectric.buildActivity(Surveys.class, opens).setup().get();
		idle();
		Intent take = shadowOf(surveys).getNextStartedActivity();
		assertEquals(TakeSurvey.class.getName(), take.getComponent().getClassName());
		// The survey is not in the intent itself. The extra holds a key that
		// WelneBex.getIntentParameter resolves to the object.
		assertEquals(105, ((Survey) WelneBex.getIntentParameter(take.getStringExtra("survey"))).getSurveyID());
		assertTrue(surveys.isFinishing());
	}

	@Test
	public void nearbySurveysAreListedForALocationFix() throws Exception {
		signInPanelist();
		// A localized list waits for a location fix. Until one comes, the progress bar shows and
		// the list has no adapter.
		Intent nearby = new Intent(ctx, Surveys.class).putExtra(Surveys.SURVEYS_ARE_LOCALIZED, true);
		Surveys screen = Robolectric.buildActivity(Surveys.class, nearby).setup().get();
		idle();
		assertEquals(View.VISIBLE, screen.findViewById(R.id.topProgressBar).getVisibility());
		assertEquals(null, ((ExpandableListView) screen.findViewById(R.id.ListView01)).getExpandableListAdapter());

		ShadowLocationManager locations = shadowOf((LocationManager) screen.getSystemService(Context.LOCATION_SERVICE));
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(40.7130);
		fix.setLongitude(-74.0055);
		fix.setTime(System.currentTimeMillis());
		// Delivers the fix to the listeners the screen registered. idle then runs the work that
		// follows.
		locations.simulateLocation(fix);
		idle();

		ExpandableListAdapter list = ((ExpandableListView) screen.findViewById(R.id.ListView01)).getExpandableListAdapter();
		// Only survey 104 is listed for that fix. The progress bar is hidden, and the screen has
		// stopped listening for updates.
		assertEquals(1, list.getChildrenCount(0));
		assertEquals(104, ((Survey) list.getChild(0, 0)).getSurveyID());
		assertEquals(View.GONE, screen.findViewById(R.id.topProgressBar).getVisibility());
		assertTrue(locations.getLocationUpdateListeners().isEmpty());
	}

	@Test
	public void withoutAScreenTheLocationShowsItsOwnDialogUntilTheFirstFix() throws Exception {
		signInPanelist();
		List<Boolean> fixes = new ArrayList<Boolean>(); // null for a cancelled first fix
		ILocationParticipant participant = new ILocationParticipant() {
			public void onLocationUpdate(Location location, boolean firstFix) { fixes.add(firstFix); }
			public void onFirstFixCancelled() { fixes.add(null); }
		};
		// A start that cannot listen is cancelled, and a later start tries again.
		ProximityAlerts.denied = true;
		// While denied, the request throws, and the participant is told the first fix was
		// cancelled (the null in fixes).
		LocationReceiver.startService(ctx, participant);
		ProximityAlerts.denied = false;
		LocationReceiver.startService(ctx, participant);
		// The second start can listen, so it shows its own waiting dialog.
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertEquals("Small Biz Panel", shadowOf(dialog).getTitle().toString());
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setTime(System.currentTimeMillis());
		shadowOf((LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
		idle();
		assertFalse(dialog.isShowing());
		// The record is the cancel from the first start, then the first fix of the second.
		assertEquals(Arrays.asList(null, true), fixes);
		LocationReceiver.stopService();

		// Stopped before any fix, the dialog goes with it and no cancel is told.
		LocationReceiver.startService(ctx, participant);
		// Taken right after this start, so it is that start's dialog and not the one from before.
		dialog = ShadowDialog.getLatestDialog();
		LocationReceiver.stopService();
		assertFalse(dialog.isShowing());
		// Still two entries: stopping tells the participant nothing.
		assertEquals(2, fixes.size());
	}

	/** What the 15-minute alarm starts. */
	private void fetchAlerts() {
		Intent intent = new Intent(ctx, GetLocationAlertService.class);
		// onHandleIntent is called directly on the built service, so the fetch and the
		// registrations finish before this returns.
		Robolectric.buildService(GetLocationAlertService.class, intent).create().get().onHandleIntent(intent);
	}

	/** The system firing a registered proximity alert, and the service it starts. */
	private void proximity(PendingIntent alert, boolean entering) throws Exception {
		// The fill-in intent adds the entering flag to the saved intent, as the system does.
		// Robolectric only records the service start, so the started intent is taken from the
		// application and the service is run by hand.
		alert.send(ctx, 0, new Intent().putExtra(LocationManager.KEY_PROXIMITY_ENTERING, entering));
		Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(LocationAlertReciverService.class.getName(), started.getComponent().getClassName());
		Robolectric.buildService(LocationAlertReciverService.class, started).create().get().onHandleIntent(started);
	}

	private static Object[] registeredFor(int placeId) {
		for (Object[] alert : ProximityAlerts.registered) {
			// An alert is matched on the place id in its saved intent. A missing extra reads as 0.
			if (shadowOf((PendingIntent) alert[3]).getSavedIntent().getIntExtra(LocationAlertReceiver.EXTRA_LOCATION_ID, 0) == placeId) return alert;
		}
		throw new AssertionError("no alert for place " + placeId);
	}

}
