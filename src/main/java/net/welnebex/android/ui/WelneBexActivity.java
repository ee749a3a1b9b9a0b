/*
 * Base activity that the app's screens extend. It hooks each screen into push notifications,
 * builds the options menu and wires up the action bar buttons. While resumed it registers itself
 * with the push service as the last activity, so survey notifications can show a dialog on it.
 * Menu items carry no ids, so they are created, relabelled and dispatched purely by their title
 * strings, which reflect the push registration id and a shared preference. Screen content is
 * always wrapped in a layout with a progress bar on top. Action bar buttons are added only when
 * the current user's license or string resources allow them.
 */
package net.welnebex.android.ui;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.google.android.c2dm.C2DMessaging;
import com.markupartist.android.widget.ActionBar;

import kankan.wheel.R;

import net.welnebex.ResourceFinder;
import net.welnebex.android.WelneBex;
import net.welnebex.android.model.LocationAlert;
import net.welnebex.android.model.Survey;
import net.welnebex.android.model.User;
import net.welnebex.android.netcounter.model.NetCounterModel;
import net.welnebex.android.service.C2DMReceiver;
import net.welnebex.android.service.IPushNotified;
import net.welnebex.android.service.SubmitHyperProfileService;

public class WelneBexActivity extends DynamicScrollActivity implements
		IPushNotified {
	
	
	/**
	 * True only between onResume and onPause.
	 */
	protected boolean isActive;
	/**
	 * Assigned only when content is set through setContentView, so showTaskRunningProgress must
	 * not be called before that.
	 */
	private ProgressBar progressbar;
	private double[] fix_lat = {27.70404, 40.71435};
	private double[] fix_long = {85.31733, -74.00597};

	@Override
	protected void onPause() {
		super.onPause();
		isActive = false;
		
		// Clearing the reference keeps the push service from showing dialogs on a paused activity;
		// onResume restores it.
		if(C2DMReceiver.getService()!=null)
			C2DMReceiver.getService().setLastActivity(null);
	}

	@Override
	protected void onResume() {
		super.onResume();
		isActive = true;
		
		if(C2DMReceiver.getService()!=null)
			C2DMReceiver.getService().setLastActivity(this);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// The account setup screen gets no options menu at all.
		if (this instanceof GoogleAccountSetup) {
			return false;
		}

		SharedPreferences prefs = getSharedPreferences(
				"GLOBAL_PREFERENCES_SETTINGS", Context.MODE_PRIVATE);
		String deviceRegistrationID = null;
		boolean enableLocationAlert = true;
		if (prefs != null) {
			
			// The registration id comes from C2DMessaging, not from prefs; null or empty means the
			// device is not registered.
			deviceRegistrationID = C2DMessaging.getRegistrationId(this);
			enableLocationAlert = prefs.getBoolean(
					"ENABLE_LOCATION_ALERT_PREF_KEY", true);
		}
		
		for (int i = 0; i < menu.size(); i++) {
			MenuItem item = menu.getItem(i);
			// Items have no ids, so they are matched by either of their two titles and relabelled
			// to the current state, e.g. after registering, "register" becomes "unregister".
			if (item.getTitle().equals(getString(R.string.menu_pushnotif_unregister))
					|| item.getTitle().equals(getString(R.string.menu_pushnotif_register))) {
				
				if (deviceRegistrationID != null && !"".equals(deviceRegistrationID)) {
					item.setTitle(R.string.menu_pushnotif_unregister);
				} else {
					item.setTitle(R.string.menu_pushnotif_register);
				}
			}

			if (item.getTitle().equals(
					getString(R.string.enable_location_alert))
					|| item.getTitle().equals(
							getString(R.string.disable_location_alert))) {
				// When alerts are enabled the item offers to disable them, and the reverse.
				if (enableLocationAlert) {
					item.setTitle(R.string.disable_location_alert);
				} else {
					item.setTitle(getString(R.string.enable_location_alert));
				}
			}
		}

		return true;
	}
	
	@Override
	public void setContentView(int layoutResId) {
		// Inflated with no parent so the view can be added to the progress wrapper below.
		View view = getLayoutInflater().inflate(layoutResId, null);
		setContentViewNProgress(view);
	}
	
	@Override
	public void setContentView(View view) {
		setContentViewNProgress(view);
	}
	
	// Wraps the given content in a layout that has a progress bar at the top
	private void setContentViewNProgress(View view) {
		// The content is added after the progress bar, so the bar stays above it.
		ViewGroup grpView = (ViewGroup)getLayoutInflater().inflate(R.layout.progress_at_top, null);	
		progressbar = (ProgressBar) grpView.findViewById(R.id.topProgressBar);
		grpView.addView(view);
		super.setContentView(grpView);
	}

    public void showTaskRunningProgress(boolean show, String msg) {
    	if (show) {
    		progressbar.setVisibility(View.VISIBLE);
    		// A toast is shown only for a non-empty message; hiding never shows one.
    		if (msg != null && !"".equals(msg)) {
    			Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
    		}
    	} else {
    		progressbar.setVisibility(View.GONE);
    	}
    }
    
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		if (this instanceof GoogleAccountSetup) {
			return false;
		}

		SharedPreferences prefs = getSharedPreferences(
				"GLOBAL_PREFERENCES_SETTINGS", Context.MODE_PRIVATE);

		User user = WelneBex.UM.getCurrentUser();
		if (prefs != null) {
			String deviceRegistrationID = C2DMessaging
					.getRegistrationId(this);
			boolean enableLocationAlert = prefs.getBoolean(
					"ENABLE_LOCATION_ALERT_PREF_KEY", true);

			if (deviceRegistrationID != null && !"".equals(deviceRegistrationID)) {
				menu.add(R.string.menu_pushnotif_unregister);
			} else {
				menu.add(R.string.menu_pushnotif_register);
			}

			if (enableLocationAlert) {
				menu.add(getString(R.string.disable_location_alert));
			} else {
				menu.add(getString(R.string.enable_location_alert));
			}
			
			// The data collection item appears only when the license has application or bandwidth
			// metering.
			if (user != null && user.getLicense() != null && (user.getLicense().isApplicationMetering() 
					|| user.getLicense().isBandwidthMetering())) {
				menu.add(R.string.data_collection);
			}
		}

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		// Dispatch compares titles against the same string resources used when the menu was built,
		// so titles and handlers must stay in step.
		if (item.getTitle().toString().equals(getString(R.string.menu_pushnotif_register))) {
				C2DMessaging.register(this, "push.sender@mail.example");			
		} else if (item.getTitle().toString().equals(getString(R.string.menu_pushnotif_unregister))) {
			C2DMessaging.unregister(this);
		} else if (item.getTitle().equals(
				getString(R.string.enable_location_alert))
				|| item.getTitle().equals(
						getString(R.string.disable_location_alert))) {

			SharedPreferences prefs = getSharedPreferences(
					"GLOBAL_PREFERENCES_SETTINGS",
					Context.MODE_PRIVATE);

			// Flips the stored flag; the default is true, so the first tap with no saved value
			// disables alerts.
			boolean enableLocationAlert = !prefs.getBoolean(
					"ENABLE_LOCATION_ALERT_PREF_KEY", true);

			SharedPreferences.Editor edt = prefs.edit();
			edt.putBoolean("ENABLE_LOCATION_ALERT_PREF_KEY",
					enableLocationAlert);
			// The new value is saved before LocationAlert is told, so prefs and the alert state
			// agree if that call fails.
			edt.commit();

			LocationAlert.enableLocationAlert(this, enableLocationAlert);

			if (enableLocationAlert) {
				item.setTitle(R.string.disable_location_alert);
			} else {
				item.setTitle(R.string.enable_location_alert);
			}
			
		} else if (item.getTitle().equals(getString(R.string.data_collection))) {
			Intent optin = new Intent(this, DataCollectOptIn.class);
			startActivity(optin);
		}

		return true;
	}
	
    /**
     * Schedules or cancels the repeating profile submission based on what the user allows and what
     * the license includes. A null user changes nothing.
     */
    public static void enableDataCollection(Context cntx) {
    	User user = WelneBex.UM.getCurrentUser();
    	if (user == null) {
    		return;
    	}

    	int submit = 0;
		// Each allowed and licensed metering kind adds its flag to a bitmask; with both, submit
		// holds the app and net flags OR-ed together.
		if (user.isAllowAppMetering() && user.getLicense().isApplicationMetering()) {
			submit |= SubmitHyperProfileService.getSubmitAppMeteringEnum();
		}
		if (user.isAllowNetMetering() && user.getLicense().isBandwidthMetering()) {
			submit |= SubmitHyperProfileService.getSubmitNetMeteringEnum();
			// The net usage alarm follows the net metering flag alone, set or cancelled on every
			// call.
			NetCounterModel.setNetUsageAlram(cntx);
		} else {
			NetCounterModel.cancleNetUsageAlram(cntx);
		}

		Intent sendAppMetering = new Intent(cntx, SubmitHyperProfileService.class);
		sendAppMetering.putExtra("SubmitHyperProfileService_EXTRA_SUBMIT_ENUM", submit);
		// The fixed request code 1 and FLAG_UPDATE_CURRENT give the same PendingIntent on every
		// call, so new extras replace old ones and the cancel below matches the scheduled alarm.
		PendingIntent repeatAppMetering = PendingIntent.getService(cntx, 1, sendAppMetering, PendingIntent.FLAG_UPDATE_CURRENT);

		AlarmManager mgr = (AlarmManager)cntx.getSystemService(Context.ALARM_SERVICE);
		// With nothing to submit, any alarm scheduled earlier is cancelled.
		if (submit == 0) {
			mgr.cancel(repeatAppMetering);
		} else {
			long lastSubmittedOn = SubmitHyperProfileService.lastSubmittedOn(cntx);
			// The frequency is scaled by 1000 to milliseconds: 3600 gives 3,600,000 ms, so the
			// first submit is one hour after the last one, then hourly.
			long interval = user.getPassiveUpdateFrequency() * 1000;
			long nextSubmit = lastSubmittedOn + interval;
			mgr.setInexactRepeating(AlarmManager.RTC_WAKEUP, nextSubmit, interval, repeatAppMetering);
		}
    }

	@Override
	public void surveyNotification(String body, String title, final Survey survey) {

		// Outside the Rewards screen, the rewards action bar icon bounces to point at the new
		// survey.
		if (!(this instanceof Rewards)) {
			try {
				// Any missing view or failed cast in this chain is caught, so the dialog still
				// shows.
				ImageButton image = (ImageButton) ((LinearLayout) ((LinearLayout) ((ActionBar) findViewById(R.id.actionbar)).findViewById(R.id.actionbar_actions)).findViewById(R.id.actionbar_item_holder)).findViewById(R.id.actionbar_item);
				Animation rewardsBounce = AnimationUtils.loadAnimation(this, R.anim.rewards_actionbar_bounce);
				image.startAnimation(rewardsBounce);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(title);
		builder.setMessage(body);
		builder.setIcon(R.drawable.logo);

		// Reject has no listener and only closes the dialog.
		builder.setNegativeButton(R.string.pushnotif_newsurvey_reject, null);
		builder.setPositiveButton(R.string.pushnotif_newsurvey_accept,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {

						Intent intent = new Intent(WelneBexActivity.this, TakeSurvey.class);
						// The survey is passed through WelneBex.setIntentParameter.
						intent.putExtra("survey", WelneBex.setIntentParameter(survey));
						WelneBexActivity.this.startActivity(intent);

					}
				});
		builder.show();
	}
	
	/**
	 * Does nothing here; RefreshAction calls it, so subclasses override it to reload data.
	 */
	protected void refresh() {
		
	}
	
	/**
	 * Walks up recursively until a view has no parent or its parent's class name is
	 * android.view.ViewRoot, then returns that view.
	 */
	private View getTopParent(View view) {
		if (view.getParent() != null 
				&& !view.getParent().getClass().getName().equals("android.view.ViewRoot")) {
			return getTopParent((View)view.getParent());
		}
		
		return view;
	}
	
    /**
     * Empty hook for subclasses.
     */
    protected void onLocalizeActionPerformed() {
    	
    }
	
	protected void setHomeAction(ActionBar actionBar) {
		actionBar.setHomeAction(new HomeAction(this));
	}
	
	/**
	 * Shows the logo as the home action; tapping it does nothing.
	 */
	public static class HomeAction extends WelneBexAction {

		public HomeAction(Object tag) {
			super(tag, R.drawable.logo);
		}

		@Override
		public void performAction(View view) {
		}

	}

	protected void addBadgesButton(ActionBar actionBar) {
		actionBar.addAction(new ActionBar.IntentAction(this, new Intent(this, Badges.class), R.drawable.badge));		
	}

	protected void addInviteButton(ActionBar actionBar) {
		actionBar.addAction(new ActionBar.IntentAction(this, new Intent(this, InviteFriends.class), R.drawable.invite_friend_action));		
	}
	
	protected void addRewardsButton(ActionBar actionBar) {
		User user = WelneBex.UM.getCurrentUser();
		// The reward_icon_in_appbar resource must equal "true" exactly, case included, and the
		// license must include rewards.
		boolean addRewardIcon = "true".equals(getString(ResourceFinder.getResourceId(this,
				net.welnebex.android.ui.smallbiz.R.string.class,	"reward_icon_in_appbar")));
		if (user != null && user.getLicense() != null && user.getLicense().isRewards() && addRewardIcon) {
			actionBar.addAction(new ActionBar.IntentAction(this, new Intent(this, Rewards.class), R.drawable.reward));
		}		
	}

	protected void addLocalizationButton(ActionBar actionBar) {
		User user = WelneBex.UM.getCurrentUser();
			// Added only when the license includes hyper-local surveys.
			if (user!=null && user.getLicense()!=null && user.getLicense().isHyperLocalSurveys() ){
			actionBar.addAction(new LocalizeAction(this, R.drawable.map));
		}		
		
	}
	
	protected void addRefreshButton(ActionBar actionBar) {
		actionBar.addAction(new RefreshAction(this, R.drawable.refreshbtn));
	}
	
	protected void addShopButton(ActionBar actionBar) {
		
		// An empty shop_url resource hides the shop button; ShopAction reads the same resource
		// when tapped.
		if(!"".equals(getString(ResourceFinder.getResourceId(this, net.welnebex.android.ui.smallbiz.R.string.class, "shop_url")))){		
		actionBar.addAction(new ShopAction(this));		
		}		
	}
	
	protected void addStoreLocatorButton(ActionBar actionBar) {
		
		// Unlike the rewards check, this flag is compared ignoring case.
		if("true".equalsIgnoreCase(getString(ResourceFinder.getResourceId(this, net.welnebex.android.ui.smallbiz.R.string.class, "show_store_locator_icon")))){
		actionBar.addAction(new StoreLocatorAction(this));		
		}		
	}
	
	/**
	 * Opens the survey list flagged as localized, and shows a toast if no activity can handle the
	 * intent.
	 */
	public class LocalizeAction extends ActionBar.AbstractAction {
		private Context mContext;
		public LocalizeAction(Context ctx, int resource) {
			super(resource);
			mContext = ctx;
		}

		@Override
		public void performAction(View view) {
			try {
			Intent intent = new Intent(mContext, Surveys.class);			
			intent.putExtra(Surveys.SURVEYS_ARE_LOCALIZED, true);
			mContext.startActivity(intent);
			} catch (ActivityNotFoundException e) {
				Toast.makeText(mContext, mContext.getText(R.string.actionbar_activity_not_found), Toast.LENGTH_SHORT).show();
			}
		}
	}	

	public class RefreshAction extends WelneBexAction {

		public RefreshAction(Object tag, int drawable) {
			super(tag, drawable);
		}

		@Override
		public void performAction(View view) {
			// Delegates to the enclosing activity's refresh.
			WelneBexActivity.this.refresh();
		}
	}

	public class ShopAction extends WelneBexAction {

		public ShopAction(Object tag) {
			super(tag, R.drawable.shop_icon);
		}

		@Override
		public void performAction(View view) {
		// Loads the shop_url resource in the app's WebViewActivity.
		Intent intent = new Intent(WelneBexActivity.this, WebViewActivity.class);
		String shopUrl = WelneBexActivity.this.getString(ResourceFinder.getResourceId(WelneBexActivity.this,
				net.welnebex.android.ui.smallbiz.R.string.class,	"shop_url"));
		intent.putExtra(WebViewActivity.EXTRA_URL, shopUrl);
		WelneBexActivity.this.startActivity(intent);
		}
	}

	public class StoreLocatorAction extends WelneBexAction {

		public StoreLocatorAction(Object tag) {
			super(tag, R.drawable.google_map_icon);
		}

		@Override
		public void performAction(View view) {		
			// Opens the store locator screen with no extras.
			Intent intent = new Intent(WelneBexActivity.this, StoreLocator.class);
			WelneBexActivity.this.startActivity(intent);
		}
	}
}
