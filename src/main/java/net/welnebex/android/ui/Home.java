/*
 * Main tabbed screen shown after login. It fetches the current user's license in the background
 * and, when the result arrives, stores it, sets the location-alert alarm, runs one-time prompts
 * (language choice, data-collection opt-in, profile update) and builds one tab per feature the
 * license enables. On creation it also handles C2DM push registration and starts the
 * queued-response submitter. While resumed it listens to the current user's property changes to
 * switch the profile tab icon. It shows left and right arrows over the horizontally scrolling tab
 * strip according to the scroll position.
 */
package net.welnebex.android.ui;

import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;

import com.google.android.c2dm.C2DMessaging;

import kankan.wheel.R;

import net.welnebex.ResourceFinder;
import net.welnebex.android.DeviceRegistrar;
import net.welnebex.android.WelneBex;
import net.welnebex.android.model.INotifyPropertyChangedCallback;
import net.welnebex.android.model.LocationAlert;
import net.welnebex.android.model.WelneBexLicense;
import net.welnebex.android.model.User;
import net.welnebex.android.model.UserUpdatedListner;
import net.welnebex.android.netcounter.NetCounterApplication;
import net.welnebex.android.netcounter.model.NetCounterModel;
import net.welnebex.android.service.GetLicenseInfo;
import net.welnebex.android.service.SubmitResponseInQue;
import net.welnebex.android.service.WelneBexAsyncTask;
import net.welnebex.android.ui.diary.Diary;
import net.welnebex.android.ui.forum.Forums;
import net.welnebex.android.ui.widgets.HScrollWithArrow;

/**
 * Acts as its own tab-change, user-property, scroll and license-task listener, so those callbacks
 * all arrive on this instance; the tab strip stays empty until asyncTaskCompleted delivers a
 * license.
 */
public class Home extends TabActivity implements
		TabHost.OnTabChangeListener, INotifyPropertyChangedCallback, UserUpdatedListner, WelneBexAsyncTask.IWelneBexAsyncTaskListener<WelneBexLicense> {

	/**
	 * These flags live in this activity's private preferences. This class only ever sets them
	 * to true, so each prompt starts at most once.
	 */
	private static final String PREFS_OPTIN_SHOWN = "HOME_PREFS_OPTIN_SHOWN";
	private static final String PREFS_UPD_PROFILE_REQUESTED = "HOME_PREFS_UPD_PROFILE_REQUESTED";

	private TabHost tabHost;

	private NetCounterApplication mApp;

	private NetCounterModel mModel;

	private View scrollLeftArrow;
	private View scrollRightArrow;
	/**
	 * Scroll container around the tab strip; comparing its first child's width with its own width
	 * decides whether arrows are needed at all.
	 */
	private HScrollWithArrow tabScrollView;
	
	/**
	 * Sent unchanged as WebViewActivity.EXTRA_URL for the web-view tab built in showTabs.
	 */
	public static final String IDEASCALE_URL_DUMMY = "GET_IDEASCALE_URL_FROM_USER";

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		setContentView(R.layout.home);
		
		if(!WelneBex.UM.isLoggedIn()){
			finish();
		}

		mApp = ((WelneBex) getApplication()).netcounterApp;
		mModel = mApp.getAdapter(NetCounterModel.class);

		tabHost = (TabHost) findViewById(android.R.id.tabhost);
		tabHost.setOnTabChangedListener(this);
		
		scrollLeftArrow=findViewById(R.id.hScrollLeftArrow);
		scrollRightArrow=findViewById(R.id.hScrollRightArrow);
		
		tabScrollView=(HScrollWithArrow) findViewById(R.id.tabScrollView);
		tabScrollView.addScrollChagedListner(this);

		// The license fetch reports back to asyncTaskCompleted, which builds the tabs; the
		// activity is passed as both context and listener.
		if (WelneBex.UM.isLoggedIn()) {
			GetLicenseInfo getLicense = new GetLicenseInfo(
					this, this);
			getLicense.setIsActive(true);
			getLicense.execute(WelneBex.UM.getCurrentUser());

		}

		// Push registration and queued submissions run on every creation, independently of the
		// license result.
		registerForPushNotification();
		submitResponsesInQue();

	}
	

	private void submitResponsesInQue() {

		// The static started check keeps a second task from launching when one is already reported
		// as started, for example when Home is created again.
		if (!SubmitResponseInQue.isStarted()) {
			SubmitResponseInQue queTask = new SubmitResponseInQue(this);
			queTask.execute();
		}

	}

	private void registerForPushNotification() {

		// Nothing is done once push has been explicitly unregistered. An empty registration id
		// means none is stored yet, so a registration is requested; otherwise the existing id is
		// sent to the server only if DeviceRegistrar has not recorded it as sent.
		if (!C2DMessaging
				.isPushUnregistered(this)) {

			String pushRegisterId = C2DMessaging
					.getRegistrationId(this);

			if ("".equals(pushRegisterId)) {
				C2DMessaging.register(this, "push@surveyapp.example");
			} else {
				
				if(!DeviceRegistrar.isPushTokenSentToServer(this)){
					DeviceRegistrar.registerWithServer(this, pushRegisterId);
				}

			}

		}

	}

	/**
	 * Reached either directly from asyncTaskCompleted or from onActivityResult after the language
	 * screen, so the user's license is already set when these run.
	 */
	private void showPrompts() {
		showOptIn();
		showProfileUpdReq();
	}

	private void showOptIn() {
		if (!this.getPreferences(MODE_PRIVATE).getBoolean(PREFS_OPTIN_SHOWN,
				false)) {
			// when use is logged in and not shown optin before then check for
			// userlicese and show data collect option form. Save in preference
			// that
			// its showed then don't enable data collection
			User user = WelneBex.UM.getCurrentUser();
			// Reads the license without a null check, relying on asyncTaskCompleted to put an
			// empty license in place before showPrompts runs. Without either metering flag the
			// opt-in is skipped and data collection is enabled straight away.
			if (user != null
					&& (user.getLicense().isApplicationMetering() || user
							.getLicense().isBandwidthMetering())) {
				Intent optin = new Intent(this, DataCollectOptIn.class);
				startActivity(optin);
				SharedPreferences.Editor edt = this
						.getPreferences(MODE_PRIVATE).edit();
				// The flag is written right after starting the opt-in screen, so leaving it
				// without choosing still counts as shown; on later runs the outer else branch
				// enables data collection.
				edt.putBoolean(PREFS_OPTIN_SHOWN, true);
				edt.commit();
			} else {
				WelneBexActivity.enableDataCollection(this);
			}
		} else {
			WelneBexActivity.enableDataCollection(this);
		}
	}

	private void showProfileUpdReq() {
		String reqProfileUpd = getString(ResourceFinder.getResourceId(this,
				net.welnebex.android.ui.smallbiz.R.string.class,
				"req_profile_upd"));
		// The resource must equal exactly "true"; any other text, including "TRUE", turns the
		// request off.
		if ("true".equals(reqProfileUpd)
				&& !this.getPreferences(MODE_PRIVATE).getBoolean(
						PREFS_UPD_PROFILE_REQUESTED, false)) {
			// profile update desired as per resource and
			// profile update activity was not fired for individual user.
			Intent profileUpd = new Intent(this, RequestProfileUpdate.class);
			startActivity(profileUpd);
			SharedPreferences.Editor edt = this.getPreferences(MODE_PRIVATE)
					.edit();
			edt.putBoolean(PREFS_UPD_PROFILE_REQUESTED, true);
			edt.commit();
		}
	}

	private void showTabs(WelneBexLicense license) {

		// Clearing first lets licenseChanged and repeated task results rebuild the strip from
		// scratch rather than appending duplicate tabs.
		tabHost.clearAllTabs();
		Intent tabIntent = null;

		User user = WelneBex.UM.getCurrentUser();

		String showSurveyAtLastRes = getString(ResourceFinder.getResourceId(
				this, net.welnebex.android.ui.smallbiz.R.string.class,
				"show_survey_tab_atlast"));
		// The same flag places the Surveys tab first or last, so exactly one of the two surveys
		// blocks adds it.
		boolean showSurveyAtLast = "true".equals(showSurveyAtLastRes);

		if (license.isSurveys() && !showSurveyAtLast) {
			tabIntent = new Intent(this, Surveys.class);
			TAB_SURVEYS = setupTab(tabIntent, getString(R.string.surveys),
					R.drawable.surveys);
			tabIntent = null;
		}

		if (license.isProfiles()) {
			tabIntent = new Intent(this, Profiles.class);

			int imageId = R.drawable.profiles;
			// edit_profile_small marks a pending profile update; setProfileTabIcon makes the same
			// choice for later changes once TAB_PROFILE holds this view.
			if (user != null && user.getNeedsProfileUpdate()) {
				imageId = R.drawable.edit_profile_small;
			}
			TAB_PROFILE = setupTab(tabIntent, getString(R.string.profile),
					imageId);

			setProfileTabIcon(user == null ? false : user
					.getNeedsProfileUpdate());

			tabIntent = null;
		}

		if (license.isCommunities()) {
			tabIntent = new Intent(this, Panels.class);
			TAB_COMMUNITY = setupTab(tabIntent, getString(R.string.community),
					R.drawable.panels);
			tabIntent = null;
		}

		if (license.isDiscussions()) {
			tabIntent = new Intent(this, Forums.class);
			TAB_FORUMS = setupTab(tabIntent, getString(R.string.forums),
					R.drawable.invite_friend_action);
			tabIntent = null;
		}

		if (license.isGames()) {
			tabIntent = new Intent(this, Games.class);
			TAB_GAMES = setupTab(tabIntent, getString(R.string.games),
					R.drawable.game_tab_icon);
			tabIntent = null;
		}

		if (license.isIdeaScale()) {

			tabIntent = new Intent(this,
					WebViewActivity.class);
			tabIntent.putExtra(WebViewActivity.EXTRA_URL, IDEASCALE_URL_DUMMY);
			tabIntent.putExtra(
					WebViewActivity.EXTRA_SHOW_DONE_BTN,
					false);
			tabIntent.putExtra(WebViewActivity.EXTRA_TITLE,"IdeaScale");

			TAB_IDEASCALE = setupTab(tabIntent,
					getString(R.string.idea_scale),
					R.drawable.ideascale_logo);
			tabIntent = null;
		}

		if (license.isBook()) {
			tabIntent = new Intent(this, EpubViewer.class);
			TAB_BOOK = setupTab(tabIntent, getString(R.string.book),
					R.drawable.book_logo);
			tabIntent = null;
		}

		if (license.isRSS()) {
			tabIntent = new Intent(this, RssModule.class);
			TAB_RSS = setupTab(tabIntent, "News", R.drawable.rss_feed_logo);
			tabIntent = null;
		}

		if (license.isRewards()) {
			tabIntent = new Intent(this, Rewards.class);
			TAB_REWARDS = setupTab(tabIntent, getString(R.string.rewards),
					R.drawable.rewards);
			tabIntent = null;
		}

		if (license.isSurveys() && showSurveyAtLast) {
			tabIntent = new Intent(this, Surveys.class);
			TAB_SURVEYS = setupTab(tabIntent, getString(R.string.surveys),
					R.drawable.surveys);
			tabIntent = null;
		}

		if (license.isDiary()) {
			tabIntent = new Intent(this, Diary.class);
			// Unlike the other tabs, the Diary indicator view is not kept in a field.
			setupTab(tabIntent, getString(R.string.diary), R.drawable.diary_icon);
			tabIntent = null;
		}

	}

	/**
	 * Indicator views of the built tabs; each stays null until its tab is first created, and only
	 * TAB_PROFILE is read again, by setProfileTabIcon.
	 */
	private View TAB_PROFILE;
	private View TAB_SURVEYS;
	private View TAB_COMMUNITY;
	private View TAB_FORUMS;
	private View TAB_GAMES;
	private View TAB_IDEASCALE;
	private View TAB_BOOK;
	private View TAB_RSS;
	private View TAB_REWARDS;


	/**
	 * Request code for SelectLanguage; onActivityResult matches it to show the prompts that were
	 * held back.
	 */
	private final int START_LANG_CODE = 1;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The prompts follow the language screen whatever resultCode it returns.
		if (requestCode == START_LANG_CODE) {
			showPrompts();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onTabChanged(String tabId) {
	}

	/**
	 * True between onResume and onPause; propertyChanged ignores events outside that window.
	 */
	private boolean isActive = false;

	@Override
	public void propertyChanged(String PropertyName, Object Value) {
		// The property name is matched case-insensitively, and the value must be a non-null
		// Boolean because it is unboxed for setProfileTabIcon.
		if (isActive && "NeedsProfileUpdate".equalsIgnoreCase(PropertyName)) {
			setProfileTabIcon((Boolean) Value);
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Stores the index of the selected tab, not its tag.
		outState.putInt("SelectedTab", tabHost.getCurrentTab());
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		if (savedInstanceState.containsKey("SelectedTab")) {
			int selectedTab = savedInstanceState.getInt("SelectedTab");
			tabHost.setCurrentTab(selectedTab);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		isActive = true;

		User currentUser = WelneBex.UM.getCurrentUser();
		if (currentUser != null) {
			// The listener is added on resume and removed on pause, and the icon is refreshed here
			// because changes made while paused were not delivered.
			currentUser.addNotifyPropertyListener(this);
			setProfileTabIcon(currentUser.getNeedsProfileUpdate());
		}

		// The update policy is 1 here and 0 in onPause, set each time just before
		// mApp.startService() is called.
		NetCounterApplication.setUpdatePolicy(1);
		// Enable background update service.
		mApp.startService();
	}

	@Override
	protected void onPause() {
		super.onPause();
		isActive = false;

		User currentUser = WelneBex.UM.getCurrentUser();
		if (currentUser != null) {
			currentUser.removeNotifyPropertyListener(this);
		}
		NetCounterApplication.setUpdatePolicy(0);
		// Enable background update service.
		mApp.startService();

	}

	/**
	 * The label doubles as the TabSpec tag, so two tabs with the same label would share a tag.
	 * Returns the inflated indicator so callers can change its icon later.
	 */
	private View setupTab(final Intent intent, final String tag, int imageId) {
		View tabview = createTabView(tabHost.getContext(), tag, imageId);
		TabHost.TabSpec tabSpec = tabHost.newTabSpec(tag).setIndicator(tabview)
				.setContent(intent);
		tabHost.addTab(tabSpec);
		return tabview;
	}

	private void setProfileTabIcon(boolean needsProfileUpdate) {
		// Does nothing until showTabs has created a Profiles tab.
		if (TAB_PROFILE != null) {
			ImageView iv = (ImageView) TAB_PROFILE.findViewById(R.id.tabImage);
			if (needsProfileUpdate) {
				iv.setImageDrawable(getResources().getDrawable(
						R.drawable.edit_profile_small));
			} else {
				iv.setImageDrawable(getResources().getDrawable(
						R.drawable.profiles));
			}
		}
	}

	private static View createTabView(final Context context, final String text,
			int imageId) {
		// Inflated without a parent; setupTab hands it to the TabHost as the tab indicator.
		View view = LayoutInflater.from(context).inflate(R.layout.tabs_bg, null);
		TextView tv = (TextView) view.findViewById(R.id.tabsText);
		tv.setText(text);

		ImageView imageView = (ImageView) view.findViewById(R.id.tabImage);
		imageView.setImageResource(imageId);

		return view;
	}

	@Override
	public void licenseChanged(WelneBexLicense license) {
		// Rebuilds every tab from the given license without storing it on the user.
		showTabs(license);

	}


	/**
	 * Only a non-null result replaces the stored license; hasError is not read. An empty
	 * WelneBexLicense is put in when none is stored, so the calls below never see a null
	 * license.
	 */
	@Override
	public void asyncTaskCompleted(Object sender, WelneBexLicense result, boolean hasError) {
		User curUser = WelneBex.UM.getCurrentUser();
		// All three conditions must hold for the result to be stored and saved; a null result
		// keeps whatever license the user already had.
		if (result != null && WelneBex.UM.isLoggedIn() && curUser != null) {
			curUser.setLicense(result);

			User.saveForContext(curUser, this);

			if (curUser.getLicense() == null) {

				curUser.setLicense(new WelneBexLicense());

			}
		}
		if (curUser == null) {
			return;
		}
		if (curUser.getLicense() == null) {
			curUser.setLicense(new WelneBexLicense());
			User.saveForContext(curUser, this);
		}
		// The hyper-local flag turns the location-alert fetch alarm on; when it is off the alarm
		// is set to false and location alerts are disabled as well.
		if (curUser.getLicense().isLiveHyperLocalSurveys()) {
			LocationAlert.setAlramForFetchingLocationAlert(this, true);
		} else {
			LocationAlert.setAlramForFetchingLocationAlert(this, false);
			LocationAlert.enableLocationAlert(this, false);

		}
		if (!curUser.isPromptedForLanguage()
				&& curUser.getLicense().isPromptForDefaultLanguage()) {
			// license said prompt for language and user is not already
			// prompted.
			curUser.setPromptedForLanguage(true);
			User.saveForContext(curUser, this);

			Intent selectDefaultLang = new Intent(this,
					SelectLanguage.class);
			selectDefaultLang.putExtra(
					"SelectLanguage_EXTRA_ALLOW_GOING_BACK", false);
			startActivityForResult(selectDefaultLang, START_LANG_CODE);
		} else {
			// when the language prompt is shown, onActivityResult shows the
			// prompts afterwards.
			showPrompts();
		}
		// Tabs are built in both branches, so they are in place while the language screen may
		// still be on top.
		showTabs(curUser.getLicense());
	}
	public void onHScrollChanged(int hScroll,int maxHscroll){
		scrollLeftArrow.setVisibility(View.GONE);
		scrollRightArrow.setVisibility(View.GONE);
		
		// getChildAt(0) needs the scroll view to have a child; that child's width is the full tab
		// strip.
		int childWidth=tabScrollView.getChildAt(0).getWidth();
		int scrollWidth=tabScrollView.getWidth();
		
		// The left arrow shows as soon as the strip is scrolled at all, e.g. hScroll 1 or more.
		if(hScroll>0){
			scrollLeftArrow.setVisibility(View.VISIBLE);
		}
		// The right arrow hides within a third of tab_min_width of the end: with maxHscroll 600
		// and tab_min_width 90 px, it shows while hScroll is below 570.
		if(hScroll<(maxHscroll-(getResources().getDimensionPixelOffset(R.dimen.tab_min_width)/3))){
			scrollRightArrow.setVisibility(View.VISIBLE);
		}
		
		// When the whole strip fits in the scroll view, both arrows stay hidden whatever the
		// position.
		if(childWidth<=scrollWidth){
			scrollLeftArrow.setVisibility(View.GONE);
			scrollRightArrow.setVisibility(View.GONE);
		}
		
	
	}
	public void scrollLeftRightClicked(View v){
		// Each click moves by one tab_min_width; a click on any view other than the left arrow
		// scrolls right.
		int scrollBy=getResources().getDimensionPixelSize(R.dimen.tab_min_width);
		if(v.equals(scrollLeftArrow)){
			scrollBy=-scrollBy;
		}
		tabScrollView.scrollBy(scrollBy, 0);
	}
}
