/*
 * Covers signing in from Login to Home, the tabs and action bars that follow the licence, and
 * errors shown on Login. Activities are built through resume with Robolectric, and idle() lets
 * LoginTask and Home's queued work finish. Started activities are read from each shadow's recorded
 * intents and rebuilt by hand to follow the navigation. Tabs are read from ShadowTabHost's spec
 * list, because the shadow holds indicators and content intents rather than real child activities.
 * One test moves indicators into the TabWidget by hand so the scrolling strip has views to lay
 * out.
 */
package net.welnebex.android.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kankan.wheel.R;

import net.welnebex.android.AppTestBase;
import net.welnebex.android.WelneBex;
import net.welnebex.android.model.User;
import net.welnebex.android.service.UserRecordUpdates;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowTabHost;

/**
 * Sign-in from the launcher screen to Home, whose tabs follow the licence, and the frame every
 * WelneBexActivity shares. show_survey_tab_atlast is "false" for this brand (only other brands'
 * variants say "true"), so the Surveys-last order is not reachable without changing resources.
 */
public class LoginHomeTest extends AppTestBase {

	/**
	 * Builds Login through resume so its fields and button exist.
	 */
	private static Login login() {
		return Robolectric.buildActivity(Login.class).setup().get();
	}

	/**
	 * Fills in both fields, then clicks. The request runs only after the caller idles.
	 */
	private static void submit(Login login, String email, String password) {
		((EditText) login.findViewById(R.id.login_email)).setText(email);
		((EditText) login.findViewById(R.id.login_password)).setText(password);
		login.findViewById(R.id.button_login).performClick();
	}

	/**
	 * The idle lets Home's startup work, such as opening the opt-in screen, run before the test
	 * inspects it.
	 */
	private static Home home(Intent intent) {
		Home home = Robolectric.buildActivity(Home.class, intent).setup().get();
		idle();
		return home;
	}

	/**
	 * Each tab as "label:screen". Robolectric's TabHost keeps the added specs in order (a real
	 * TabHost cannot start tab activities there), so they are read from it.
	 */
	private static List<String> tabs(Home home) throws Exception {
		List<String> tabs = new ArrayList<String>();
		for (TabHost.TabSpec spec : specs(home)) {
			TextView label = (TextView) shadowOf(spec).getIndicatorAsView().findViewById(R.id.tabsText);
			String screen = shadowOf(spec).getContentAsIntent().getComponent().getClassName();
			// Each entry is the label plus the class name after its last dot, for example
			// "Profile:Profiles".
			tabs.add(label.getText() + ":" + screen.substring(screen.lastIndexOf('.') + 1));
		}
		return tabs;
	}

	@SuppressWarnings("unchecked")
	private static List<TabHost.TabSpec> specs(Home home) throws Exception {
		// The private tabSpecs list of ShadowTabHost is read by reflection, so the field name must
		// match the Robolectric in use.
		Field field = ShadowTabHost.class.getDeclaredField("tabSpecs");
		field.setAccessible(true);
		return (List<TabHost.TabSpec>) field.get(shadowOf(tabHost(home)));
	}

	private static TabHost tabHost(Home home) {
		return (TabHost) home.findViewById(android.R.id.tabhost);
	}

	private static ImageView tabIcon(Home home, String tag) {
		// Returns the image inside the indicator of the spec with the given tag.
		return (ImageView) shadowOf(shadowOf(tabHost(home)).getSpecByTag(tag)).getIndicatorAsView().findViewById(R.id.tabImage);
	}

	private static String startedClass(Activity activity) {
		Intent next = shadowOf(activity).getNextStartedActivity();
		// Returns null when nothing was started, so the tests can assert that no screen opened.
		return next == null ? null : next.getComponent().getClassName();
	}

	@Test
	public void signInReachesHomeWithTheLicencesTabs() throws Exception {
		Login login = login();
		submit(login, "panelist@example.com", "secret1");
		// The running LoginTask shows the frame's top progress bar until its result is handled.
		View progress = login.findViewById(R.id.topProgressBar);
		assertEquals(View.VISIBLE, progress.getVisibility());
		idle();
		// After idle the task's result has been handled, so the bar is hidden and Login finishes.
		assertEquals(View.GONE, progress.getVisibility());
		assertTrue(login.isFinishing());
		Intent toHome = shadowOf(login).getNextStartedActivity();
		assertEquals(Home.class.getName(), toHome.getComponent().getClassName());

		// LoginTask saved the server's user where a restarted app finds it.
		assertEquals(1001, WelneBex.UM.getCurrentUser().getPanelMemberID());
		JSONObject stored = new JSONObject(login.getSharedPreferences(User.PREFS_NAME, Context.MODE_PRIVATE)
				.getString(User.PREFS_KEY_USER, "{}"));
		assertEquals(1001, stored.getLong("panelMemberID"));

		Home home = home(toHome);
		// This order comes from the first panelist's licence, with Surveys first because the
		// resource does not put it last.
		assertEquals(Arrays.asList("Surveys:Surveys", "Profile:Profiles", "Forums:Forums", "Rewards:Rewards", "Diary:Diary"), tabs(home));
		// Metering is licensed, so the opt-in prompt opens once.
		assertEquals(DataCollectOptIn.class.getName(), startedClass(home));

		// The Surveys tab's screen: its action bar carries rewards (licensed and enabled by
		// resource), localize (hyperlocal licensed) and refresh, and rewards opens Rewards.
		Surveys surveys = Robolectric.buildActivity(Surveys.class, shadowOf(shadowOf(tabHost(home)).getSpecByTag("Surveys")).getContentAsIntent()).setup().get();
		ViewGroup actions = surveys.findViewById(R.id.actionbar_actions);
		// Three actions, and the first one is rewards.
		assertEquals(3, actions.getChildCount());
		actions.getChildAt(0).findViewById(R.id.actionbar_item).performClick();
		Intent toRewards = shadowOf(surveys).getNextStartedActivity();
		assertEquals(Rewards.class.getName(), toRewards.getComponent().getClassName());
		// Rewards' action bar opens Badges.
		Rewards rewards = Robolectric.buildActivity(Rewards.class, toRewards).setup().get();
		((ViewGroup) rewards.findViewById(R.id.actionbar_actions)).getChildAt(0).findViewById(R.id.actionbar_item).performClick();
		assertEquals(Badges.class.getName(), startedClass(rewards));
	}

	@Test
	public void aLicenceWithoutSurveysGivesItsOwnTabsAndProfileIcon() throws Exception {
		// The second user's licence has no surveys and no metering, which gives a different tab
		// set and no opt-in.
		User user = signIn("second@example.com", "secret2");
		Home home = home(new Intent());
		assertEquals(Arrays.asList("Profile:Profiles", "Community:Panels", "Forums:Forums", "Games:Games", "Ideas:WebViewActivity",
				"Book:EpubViewer", "News:RssModule"), tabs(home));
		assertNull("no metering, no opt-in", startedClass(home));

		ImageView profileIcon = tabIcon(home, "Profile");
		// The profile icon shows edit_profile_small while a profile update is needed. Updating the
		// user switches it to profiles without rebuilding Home.
		assertEquals(R.drawable.edit_profile_small, shadowOf(profileIcon.getDrawable()).getCreatedFromResId());
		new UserRecordUpdates(new JSONObject("{\"needsProfileUpdate\":false}")).updateUser(user);
		assertEquals(R.drawable.profiles, shadowOf(profileIcon.getDrawable()).getCreatedFromResId());

		// Seven tabs overflow the strip: scrolled right, a tab asking for layout lets the looper rest.
		// Robolectric's TabHost keeps the indicators on itself; a real one puts them in the strip.
		for (TabHost.TabSpec spec : specs(home)) {
			View indicator = shadowOf(spec).getIndicatorAsView();
			// Each indicator is moved from the TabHost into its TabWidget, so the scroll strip has
			// children to measure.
			tabHost(home).removeView(indicator);
			tabHost(home).getTabWidget().addView(indicator);
		}
		ShadowLooper looper = shadowOf(Looper.getMainLooper());
		// Idling for two seconds lets delayed posts, such as the scroll, run out.
		looper.idleFor(Duration.ofSeconds(2));
		home.findViewById(R.id.hScrollRightArrow).performClick();
		looper.idleFor(Duration.ofSeconds(2));
		tabHost(home).getTabWidget().getChildTabViewAt(0).requestLayout();
		// At most 300 tasks are run. A layout that keeps re-posting itself leaves the looper busy,
		// and the isIdle assertion then fails instead of hanging.
		for (int i = 0; i < 300 && !looper.isIdle(); i++) {
			looper.runOneTask();
		}
		assertTrue(looper.isIdle());
		// After scrolling right, the left arrow must be visible.
		assertEquals(View.VISIBLE, home.findViewById(R.id.hScrollLeftArrow).getVisibility());
	}

	@Test
	public void emptyFieldsStartNothingAndServerErrorsAreShownOnLogin() throws Exception {
		Login login = login();
		// An empty email, then an empty password: neither submit sends a request, so no toast
		// appears and nobody is signed in.
		submit(login, "", "");
		submit(login, "panelist@example.com", "");
		idle();
		assertNull(ShadowToast.getLatestToast());
		assertFalse(WelneBex.UM.isLoggedIn());

		submit(login, "panelist@example.com", "wrong");
		idle();
		// The server's error text reaches a toast, and Login stays open with nothing started.
		assertEquals("Invalid email or password.", ShadowToast.getTextOfLatestToast());
		assertFalse(login.isFinishing());
		assertNull(startedClass(login));
		assertFalse(WelneBex.UM.isLoggedIn());

		// A path the server does not know gets its error text too.
		System.setProperty("welnebex.server.url", System.getProperty("welnebex.server.url") + "/v9");
		submit(login, "panelist@example.com", "secret1");
		idle();
		// The toast text is the assertion message, so a failure shows what was displayed.
		assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().startsWith("Unknown method"));
		assertFalse(login.isFinishing());
	}

}
