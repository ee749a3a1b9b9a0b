/*
 * Shows the current user's surveys in a two-group expandable list (available, then completed),
 * with a footer for the user's primary panel. In the normal mode, refreshView starts a
 * GetSurveysTask and a GetPrimaryPanelTask at once. In localized mode, onCreate starts
 * LocationReceiver and sets isFixing, and loading waits until onLocationUpdate reports the first
 * fix. Results come back through asyncTaskCompleted and primaryPanelAsyncTaskCompleted, which act
 * only when the sender is the task the matching field still holds. The open or closed state of
 * each group lives in flagExpandedView; onCreate loads it from SharedPreferences and onDestroy
 * saves it.
 */
package net.welnebex.android.ui;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.markupartist.android.widget.ActionBar;

import java.util.ArrayList;
import java.util.List;

import kankan.wheel.R;

import net.welnebex.android.ImageCacheGeneral;
import net.welnebex.android.WelneBex;
import net.welnebex.android.model.Panel;
import net.welnebex.android.model.Section;
import net.welnebex.android.model.Survey;
import net.welnebex.android.model.WelneBexLicense;
import net.welnebex.android.model.User;
import net.welnebex.android.model.UserLanguage;
import net.welnebex.android.model.UserUpdatedListner;
import net.welnebex.android.service.GetPrimaryPanelTask;
import net.welnebex.android.service.GetSurveysTask;
import net.welnebex.android.service.ILocationParticipant;
import net.welnebex.android.service.LocationReceiver;
import net.welnebex.android.service.WelneBexAsyncTask;
import net.welnebex.android.service.WelneBexAsyncTaskStatus;
import net.welnebex.arabic.ArabicUtilities;

/**
 * Implements the location, async-task, panel-task and user-listener interfaces so that this
 * activity can be passed as the callback to LocationReceiver, both tasks and the current User.
 */
public class Surveys extends WelneBexActivity implements
		ILocationParticipant,
		WelneBexAsyncTask.IWelneBexAsyncTaskListener<List<Survey>[]>,
		GetPrimaryPanelTask.GetPrimaryPanelTaskCompletedListener,
		UserUpdatedListner {

	/*
	 * PARAMETERS
	 */

	private static final String EXPANDED_LISTVIEW_PREFERENCES = "Surveys' expanded listview preference file";
	/**
	 * Key prefix for the saved group states; the group index is added to the end, so the keys are
	 * "Expanded state flags0" and "Expanded state flags1".
	 */
	private static final String EXPANDED_LISTVIEW_GROUPS_FLAG = "Expanded state flags";
	/**
	 * Boolean intent extra read in onCreate; when true, surveys are loaded only after a location
	 * fix.
	 */
	public static final String SURVEYS_ARE_LOCALIZED = "Localized Surveys";
	/**
	 * Boolean intent extra; when true, a successful load opens the survey named by EXTRA_SURVEY_ID
	 * straight away.
	 */
	public static final String SURVEYS_FOR_LOCATION_ALERT = "SURVEYS_FOR_LOCATION_ALERT";
	public static final String EXTRA_SURVEY_ID = "LocationAlertReceiver_EXTRA_SURVEY_ID";
	/**
	 * Number of list groups; it must match the two lists built in setListViewAdapter and the two
	 * cases in getGroupView.
	 */
	private static final int EXPANDABLE_LISTVIEW_GROUPS = 2;
	/**
	 * Request code passed to startActivityForResult in takeSurvey and checked in onActivityResult.
	 */
	private static final int TAKE_SURVEY_REQUEST = 2;
	private static final String WEB_SURVEY_URL = "http://www.questionhost.example/a/TakeSurvey?id=%d&pl=%d&pm=%d";

	/*
	 * FIELDS
	 */

	private GetSurveysTask getSurveysTask;
	private GetPrimaryPanelTask getPrimaryPanelTask;
	/**
	 * True from the start of the location service until the first fix or a cancel; while it is
	 * true, refreshView does nothing and onResume restarts the service.
	 */
	private boolean isFixing = false;
	private boolean isLocalized = false;
	private boolean isLocationAlert = false;
	private ExpandableListView surveysListView;
	private Panel primaryPanel;
	private SurveysAdapter surveysAdapter;

	private ActionBar actionBar;

	private SharedPreferences prefs;
	/**
	 * One flag per group, indexed by group position; true means the group is expanded.
	 */
	private boolean[] flagExpandedView;

	/*
	 * CALLBACKS
	 */

	@Override
	public void asyncTaskCompleted(Object sender, List<Survey>[] result,
			boolean hadError) {

		// A callback from a task that has already been replaced or cancelled does not match the
		// field, so it is ignored.
		if (sender == getSurveysTask) {
			if (!hadError) {
				TextView noSurveysTextView = (TextView) findViewById(R.id.noSurveysText);
				if (result != null) {
					List<Survey> availableSurveys = result[0];
					List<Survey> completedSurveys = result[1];
					User u = WelneBex.UM.getCurrentUser();
					// For a user whose default language is right-to-left, each survey whose title
					// or subtitle has Arabic letters gets the RTL language id, which getChildView
					// later uses to reshape its text; for other users every survey is skipped.
					for (List<Survey> list : result) {
						for (Survey survey : list) {
							if (!UserLanguage.isRTL(u.getDefaultLanguage()
									.getLanguageId())) {
								continue;
							}

							if (!ArabicUtilities.hasArabicLetters(survey.getTitle())
									&& !ArabicUtilities.hasArabicLetters(survey
											.getSubtitle())) {
								continue;
							}
							survey.setLanguageId(UserLanguage.RTL_LANGUAGE_ID);
						}
					}

					// Index 0 holds the available surveys and index 1 the completed ones; when
					// both are empty, only the no-surveys text is shown.
					if (availableSurveys.size() == 0 && completedSurveys.size() == 0) {
						surveysListView.setVisibility(View.GONE);
						noSurveysTextView.setVisibility(View.VISIBLE);
					} else if (isLocationAlert) {
						// A missing extra gives 0. Only the available list is searched; on a match
						// the survey is started and this activity finishes, so the list is never
						// shown.
						long alertSurveyId = getIntent().getLongExtra(EXTRA_SURVEY_ID,
								0);
						boolean found = false;
						Survey alertSurvey = null;
						for (Survey s : availableSurveys) {
							if (alertSurveyId == s.getSurveyID()) {
								found = true;
								alertSurvey = s;
								break;
							}
						}
						if (found && alertSurvey != null) {
							takeSurvey(alertSurvey);
							finish();
							return;
						}
					}

					getSurveysTask = null;
				} else {
					surveysListView.setVisibility(View.GONE);
					noSurveysTextView.setVisibility(View.VISIBLE);
				}
				// only show the list when there is something to show
				if (result != null
						&& (result[0].size() > 0 || result[1].size() > 0)) {
					noSurveysTextView.setVisibility(View.GONE);
					surveysListView.setVisibility(View.VISIBLE);
					setListViewAdapter(result);
				}
			}
			// The field is cleared even after an error, so the next refreshSurveys creates a new
			// task.
			getSurveysTask = null;
		}
	}

	// get primary panel task's completed callback method
	@Override
	public void primaryPanelAsyncTaskCompleted(Object sender, Panel result,
			boolean hadError) {
		// The same sender check as for the surveys task, so an outdated panel result is dropped.
		if (sender == getPrimaryPanelTask) {
			if (!hadError) {
				RelativeLayout primaryPanelFooter = (RelativeLayout) findViewById(R.id.primaryPanelFooter);
				// Stored even when null; in that case onClickPrimaryPanel does nothing.
				primaryPanel = result;
				if (result != null) {
					primaryPanelFooter.setVisibility(View.VISIBLE);

					// update panel name image
					TextView title = (TextView) primaryPanelFooter
							.findViewById(R.id.panelHeader);

					title.setText(result.getTitle());
					// show subtitle only if we have one
					TextView subtitle = (TextView) primaryPanelFooter
							.findViewById(R.id.panelSubtitle);
					if (result.getSubtitle() == null
							|| result.getSubtitle().length() <= 0) {
						subtitle.setVisibility(View.GONE);
					} else {
						subtitle.setVisibility(View.VISIBLE);
						subtitle.setText(result.getSubtitle());
					}

					ImageView iconView = (ImageView) primaryPanelFooter
							.findViewById(R.id.panelIcon);
					// The icon loads through the shared image cache into the view, so it can
					// appear after this method returns.
					ImageCacheGeneral.getInstance(this).startDownload(
							result.getListLogo(), iconView);
				} else {
					primaryPanelFooter.setVisibility(View.GONE);
				}

				// makes footer visible
				View root = findViewById(R.id.surveysRoot);
				root.requestLayout();
			}
			// otherwise, nothing we can do to show
			getPrimaryPanelTask = null;
		}
	}

	// handles clicks on the primary panel footer
	public void onClickPrimaryPanel(View view) {
		if (primaryPanel != null) {
			Intent intent = new Intent(this, PanelDetail.class);

			// The panel is turned into a string extra under the key "panel", which is how
			// PanelDetail receives it.
			String intentPanel = WelneBex.setIntentParameter(primaryPanel);
			intent.putExtra("panel", intentPanel);

			startActivity(intent);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		// The item has no id, so onOptionsItemSelected recognises it by comparing its title with
		// the same string resource.
		menu.add(R.string.menu_refresh).setIcon(R.drawable.refresh);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public void onLocationUpdate(Location location, boolean isFirstFix) {
		// Only the first fix triggers a load; later updates are ignored.
		if (isFirstFix) {
			// reset isFixing to avoid repeated calls to the OnLocationUpdate
			// after the first one event though the location is removed
			isFixing = false;

			// make sure the service knows this activity is active
			isActive = true;

			// Refresh will remove the loading panel and show the list of data
			refreshSurveys();
		}
	}

	@Override
	public void onFirstFixCancelled() {
		// Clearing the flag lets refreshView run again. No load is started here, so the list stays
		// as it was until the user refreshes.
		isFixing = false;
		LocationReceiver.stopService();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem aItem) {
		if (aItem.getTitle().toString()
				.equals(getString(R.string.menu_refresh))) {

			// In localized mode, isFixing is set first, so the refreshView call below does nothing
			// and the reload waits for onLocationUpdate.
			if (isLocalized == true) {
				isFixing = true;
				// Start the location receiver to get the location and pull the
				// survey based on that location
				LocationReceiver.startService(this, this);
			}
			refreshView();
		}
		return super.onOptionsItemSelected(aItem);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		prefs = this.getSharedPreferences(EXPANDED_LISTVIEW_PREFERENCES,
				Context.MODE_PRIVATE);

		this.getSharedPreferences("GLOBAL_PREFERENCES_SETTINGS",
				Context.MODE_PRIVATE);
		// The default is to expand group 0 (available) and collapse group 1 (completed) when no
		// value has been saved.
		flagExpandedView = new boolean[EXPANDABLE_LISTVIEW_GROUPS];

		User user = WelneBex.UM.getCurrentUser();

		// recover expanded/collapsed state of groups
		if (prefs != null) {
			for (int i = 0; i < EXPANDABLE_LISTVIEW_GROUPS; i++)
				flagExpandedView[i] = prefs.getBoolean(EXPANDED_LISTVIEW_GROUPS_FLAG
						+ i, (i == 0) ? true : false);
		}

		setContentView(R.layout.surveys);

		surveysListView = (ExpandableListView) findViewById(R.id.ListView01);
		surveysListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		
		surveysListView.setGroupIndicator(getResources().getDrawable(R.drawable.expandablelist_icon));

		actionBar = (ActionBar) findViewById(R.id.actionbar);
		setHomeAction(actionBar);
		Intent intent = getIntent();
		isLocalized = intent.getBooleanExtra(SURVEYS_ARE_LOCALIZED, false);
		isLocationAlert = intent.getBooleanExtra(SURVEYS_FOR_LOCATION_ALERT,
				false);
		if (user != null) {
			user.setLocation(null);
		}
		// Localized mode shows the nearby title, adds no extra action buttons and waits for a fix.
		// The normal mode adds the buttons and loads at once.
		if (isLocalized == true) {
			actionBar.setTitle(R.string.surveys_nearby);
			isFixing = true;
			LocationReceiver.startService(this, this);
		} else {
			addRewardsButton(actionBar);
			addShopButton(actionBar);
			addStoreLocatorButton(actionBar);
			addLocalizationButton(actionBar);
			addRefreshButton(actionBar);
			refreshView();
		}

		if (user != null) {
			// Paired with removeLicenseChangedListner in onDestroy.
			user.addLicenseChangedListner(this);
		}

		surveysListView
				.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {

					@Override
					public boolean onChildClick(ExpandableListView parent,
							View v, int groupPosition, int childPosition,
							long id) {

						boolean returnValue = false;
						SurveysAdapter surveysAdapter = (SurveysAdapter) parent
								.getExpandableListAdapter();
						if (surveysAdapter != null) {
							Survey survey = (Survey) surveysAdapter.getChild(
									groupPosition, childPosition);

							if (survey != null) {
								// History surveys open their report URL through ACTION_VIEW; the
								// others go through takeSurvey. The click counts as handled only
								// when a survey was found.
								if (survey.isHistory()) {
									Uri uri = Uri.parse(survey.getReportURL());
									Intent intent = new Intent(
											Intent.ACTION_VIEW);
									intent.setData(uri);
									startActivity(intent);
								} else
									takeSurvey(survey);
								returnValue = true;
							}
						}
						return returnValue;
					}
				});

		surveysListView
				.setOnGroupCollapseListener(new ExpandableListView.OnGroupCollapseListener() {

					@Override
					public void onGroupCollapse(int groupPosition) {
						// groupPosition is used directly as an index, which works because the
						// adapter has exactly EXPANDABLE_LISTVIEW_GROUPS groups.
						flagExpandedView[groupPosition] = false;
					}

				});

		surveysListView
				.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {

					@Override
					public void onGroupExpand(int groupPosition) {
						flagExpandedView[groupPosition] = true;
					}

				});

	}

	@Override
	protected void onDestroy() {

		super.onDestroy();
		User user = WelneBex.UM.getCurrentUser();
		if (user != null) {
			user.removeLicenseChangedListner(this);
		}
		// Cancels both tasks, frees the adapter's image cache and, in localized mode, stops the
		// location service before the group flags are written.
		cleanup();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			for (int i = 0; i < EXPANDABLE_LISTVIEW_GROUPS; i++)
				editor.putBoolean(EXPANDED_LISTVIEW_GROUPS_FLAG + i,
						flagExpandedView[i]);
			editor.commit();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		// since we use async tasks, we need to notify them app is now active
		if (getSurveysTask != null) {
			// A task that is still running is marked active again; if there is no task but a fix
			// is still pending, the location service is started again.
			getSurveysTask.setIsActive(true);
		} else if (isFixing) {
			LocationReceiver.startService(this, this);
		}
		if (getPrimaryPanelTask != null) {
			getPrimaryPanelTask.setIsActive(true);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();

		if (getSurveysTask != null) {
			// Marks the running surveys task inactive while the activity is paused.
			getSurveysTask.setIsActive(false);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		super.onActivityResult(requestCode, resultCode, data);
		// After a survey finishes with RESULT_OK, localized mode closes this screen and the normal
		// mode reloads both lists.
		if (requestCode == TAKE_SURVEY_REQUEST && resultCode == RESULT_OK) {
			// Refresh the Available and Completed surveys
			if (isLocalized == true) {
				finish();
			} else {
				refreshView();
			}
		}
	}

	/**
	 * Uses the native TakeSurvey screen when every section is supported or the survey has no URL.
	 * Example: three sections with one unsupported and a non-empty URL go to WebViewActivity
	 * instead. That screen is started without a request code, so returning from it does not
	 * refresh the list.
	 */
	private void takeSurvey(Survey aSurvey) {

		boolean isAllSupported = true;
		List<Section> sections = aSurvey.getSections();
		for (Section section : sections) {
			if (!section.isSupported()) {
				isAllSupported = false;
				break;
			}
		}
		String surveyurl = aSurvey.getSurveyURL();
		if (isAllSupported || (surveyurl == null) || "".equals(surveyurl)) {
			String intentSurvey = WelneBex.setIntentParameter(aSurvey);
			Intent intent = new Intent(this, TakeSurvey.class);
			intent.putExtra("survey", intentSurvey);
			startActivityForResult(intent, TAKE_SURVEY_REQUEST);
		} else {
			// some sections can't be shown natively, fall back to the web survey
			Intent i = new Intent(this, WebViewActivity.class);
			i.putExtra(WebViewActivity.EXTRA_URL, surveyurl);
			startActivity(i);
		}
	}

	/**
	 * Releases everything this activity started; it is called from onDestroy.
	 */
	private void cleanup() {
		if (getSurveysTask != null) {
			getSurveysTask.cancelTask();
			getSurveysTask = null;
		}
		if (getPrimaryPanelTask != null) {
			getPrimaryPanelTask.cancelTask();
			getPrimaryPanelTask = null;
		}
		cleanupAdapter();
		if (isLocalized) {
			LocationReceiver.stopService();
		}
	}

	/**
	 * Frees the image cache held by the current adapter and drops the reference to it.
	 */
	private void cleanupAdapter() {
		if (surveysAdapter != null) {
			surveysAdapter.cleanupImageCache();
			surveysAdapter = null;
		}
	}

	/*
	 * VIEW LOGIC
	 */

	private void setListViewAdapter(List<Survey>[] surveys) {
		// The previous adapter's image cache is released before a new adapter takes its place.
		cleanupAdapter();

		// build the input for the adapter
		List<List<Survey>> bulkList = new ArrayList<List<Survey>>();
		// The order sets the groups: position 0 is available and position 1 is completed, matching
		// the headers in getGroupView.
		bulkList.add(surveys[0]);
		bulkList.add(surveys[1]);

		// The constructor gets nulls and zeros; the rows come from setItems, and the views come
		// from the overrides in SurveysAdapter.
		surveysAdapter = new SurveysAdapter(this, null, 0, null, null, null, 0,
				null, null);
		surveysAdapter.setItems(bulkList);
		surveysListView.setAdapter(surveysAdapter);

		// re-open expanded/collapsed state
		for (int i = 0; i < EXPANDABLE_LISTVIEW_GROUPS; ++i) {
			// setAdapter does not keep the expansion state, so the saved flags are applied again
			// after each new adapter.
			if (flagExpandedView[i])
				surveysListView.expandGroup(i);
			else
				surveysListView.collapseGroup(i);
		}
	}

	/*
	 * REFRESH HELPERS
	 */

	@Override
	protected void refresh() {
		refreshView();
	}

	private void refreshView() {
		// Does nothing while a location fix is pending; onLocationUpdate starts the load once the
		// fix arrives.
		if (isFixing == false) {
			refreshSurveys();
			refreshPrimaryPanel();
		}
	}

	// show panel name/icon to footer
	private void refreshPrimaryPanel() {
		// A task that is still loading is left running. A finished one is cancelled and replaced.
		// With no current user, a new task is created but never executed, so the footer is not
		// updated.
		if (getPrimaryPanelTask != null) {
			if (getPrimaryPanelTask.getTaskStatus() == WelneBexAsyncTaskStatus.StateLoading) {
				// already running, do nothing
				return;
			}
			// getting completed, clean it up
			getPrimaryPanelTask.cancelTask();
			getPrimaryPanelTask = null;
		}

		getPrimaryPanelTask = new GetPrimaryPanelTask(this, this);
		// isActive is inherited; it tells the new task whether the activity is currently in the
		// foreground.
		getPrimaryPanelTask.setIsActive(isActive);

		User u = WelneBex.UM.getCurrentUser();
		if (u != null) {
			getPrimaryPanelTask.execute(u);
		}
	}

	private void refreshSurveys() {
		if (getSurveysTask != null) {
			if (getSurveysTask.getTaskStatus() == WelneBexAsyncTaskStatus.StateLoading) {
				// already running, nothing to do
				return;
			}
			// getting completed, clean it up
			getSurveysTask.cancelTask();
			getSurveysTask = null;
		}

		getSurveysTask = new GetSurveysTask(this, this);
		getSurveysTask.setIsActive(isActive);
		// Passes the localized mode on to the task so that it fetches the matching set of surveys.
		getSurveysTask.setLocalized(isLocalized);

		User u = WelneBex.UM.getCurrentUser();
		if (u != null) {
			getSurveysTask.execute(u);
		}

	}

	@Override
	public void licenseChanged(WelneBexLicense value) {
	}

	/*
	 * INNER CLASSES
	 */

	public static class RewardAction extends ActionBar.AbstractAction {

		public RewardAction(int drawable) {
			super(drawable);
		}

		@Override
		public void performAction(View view) {

		}

	}

	public static class HomeAction extends ActionBar.AbstractAction {

		public HomeAction(int drawable) {
			super(drawable);
		}

		@Override
		public void performAction(View view) {

		}

	}

	/**
	 * Builds the rows for the two survey groups: a header row for each group and a survey row for
	 * each child.
	 */
	public class SurveysAdapter extends ExpandableListViewBaseAdapter<Survey> {

		public SurveysAdapter(Context aContext, List groups, int listGroup,
				String[] listHeaders, int[] headerIds, List children,
				int listChild, String[] childItemText, int[] childIds) {
			super(aContext, groups, listGroup, listHeaders, headerIds, children,
					listChild, childItemText, childIds);

		}

		@Override
		public View getChildView(int groupPosition, int childPosition,
				boolean isLastChild, View convertView, ViewGroup parent) {

			Survey survey = getItem(groupPosition, childPosition);
			ChildViewHolder holder = null;
			// Each survey picks its own item layout, so a recycled row is inflated again when
			// needToChangeItemLayout says its id belongs to a different layout.
			if (convertView == null || survey.needToChangeItemLayout(convertView.getId())) {
				convertView = inflater.inflate(survey.getListItemLayout(), null);
				holder = new ChildViewHolder();
				holder.text = (TextView) convertView.findViewById(R.id.surveyHeader);
				holder.text2 = (TextView) convertView.findViewById(R.id.surveySubtitle);
				holder.imageView = (ImageView) convertView.findViewById(R.id.surveyIcon);
				convertView.setTag(holder);
			} else {
				holder = (ChildViewHolder) convertView.getTag();
			}

			// A recycled view without a holder tag gets a new holder here.
			if (holder == null) {
				holder = new ChildViewHolder();
				holder.text = (TextView) convertView.findViewById(R.id.surveyHeader);
				holder.text2 = (TextView) convertView.findViewById(R.id.surveySubtitle);
				holder.imageView = (ImageView) convertView.findViewById(R.id.surveyIcon);
				convertView.setTag(holder);
			}

			String title = survey.getTitle();
			String subtitle = survey.getSubtitle();
			// Surveys given the RTL id in asyncTaskCompleted have their title and subtitle
			// reshaped before display.
			if (UserLanguage.isRTL(survey.getLanguageId()) == true) {
				subtitle = ArabicUtilities.reshape(subtitle);
				title = ArabicUtilities.reshape(title);
			}
			holder.text.setText(title);
			holder.text2.setText(subtitle);

			// Download the image for the cell
			String imageUrl = survey.getLogoURL();
			// Each row starts its own logo download into its image view.
			ImageCacheGeneral.getInstance(Surveys.this).startDownload(imageUrl, holder.imageView);

			return convertView;
		}

		@Override
		public View getGroupView(int groupPosition, boolean isExpanded,
				View convertView, ViewGroup parent) {
			GroupViewHolder holder = null;
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.survey_list_group, null);
				holder = new GroupViewHolder();
				holder.text = (TextView) convertView.findViewById(R.id.surveyGroup);
				convertView.setTag(holder);
			} else {
				holder = (GroupViewHolder) convertView.getTag();
			}
			String groupText = "";
			// Position 0 is labelled as available and position 1 as completed; any other position
			// gets empty text.
			switch (groupPosition) {
			case 0: {
				groupText = getString(R.string.surveys_list_available);
				break;
			}
			case 1: {
				groupText = getString(R.string.surveys_list_completed);
				break;
			}
			default:
				break;
			}

			if (holder == null) {
				holder = new GroupViewHolder();
				holder.text = (TextView) convertView.findViewById(R.id.surveyGroup);
				convertView.setTag(holder);
			}

			holder.text.setText(groupText);
			return convertView;
		}
	}
}
