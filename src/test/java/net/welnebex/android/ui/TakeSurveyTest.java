/*
 * Drives survey taking end to end: a signed-in panelist opens Surveys and clicks a listed survey,
 * and the recorded start request is replayed to build TakeSurvey. Each section is then answered
 * through its editor's own views, and Next (the first action-bar button) moves on. Every UI step
 * is followed by settle(), so that posted work and layout finish before the next view lookup.
 * Results are read back from the stub server's stored submissions and flattened by answers() into
 * comparable strings. open() sets surveys and takeRequest, so a test that later feeds a result
 * back to Surveys must have opened its survey through open().
 */
package net.welnebex.android.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import kankan.wheel.R;

import net.welnebex.android.AppTestBase;
import net.welnebex.android.SDCardUtils;
import net.welnebex.android.WelneBex;
import net.welnebex.android.model.Section;
import net.welnebex.android.model.Survey;
import net.welnebex.android.service.LocationReceiver;
import net.welnebex.android.ui.survey.Ethnography;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

/**
 * Takes surveys as a panelist does: picked on the Surveys screen, answered through each section
 * editor's own views, Next pressed on the action bar, against the stub server.
 */
public class TakeSurveyTest extends AppTestBase {

	/**
	 * The list screen built by open(); tests hand TakeSurvey's result back to it and then check
	 * which group the survey is listed in.
	 */
	private Surveys surveys;
	/**
	 * The request recorded when the survey was clicked. Its intent builds TakeSurvey, and
	 * receiveResult later matches the result against that same intent.
	 */
	private IntentForResult takeRequest;

	@After
	public void stopLocationUpdates() {
		// TakeSurvey starts the process-wide location listener on resume
		LocationReceiver.stopService();
	}

	/** Signs in, opens Surveys and clicks the available survey with that id. */
	private ActivityController<TakeSurvey> open(long surveyId) throws Exception {
		// Sign in first, since Surveys lists the signed-in panelist's surveys.
		signInPanelist();
		surveys = Robolectric.buildActivity(Surveys.class).setup().get();
		// Let the list load so that click() finds its children in the adapter.
		settle();
		click(surveys, 0, surveyId);
		// Reading the next started request also removes it from the shadow's queue, so this must
		// run once per click.
		takeRequest = shadowOf(surveys).getNextStartedActivityForResult();
		// setup() runs create, start and resume, so the first section is already shown, and the
		// server has recorded one start (the first test asserts this).
		ActivityController<TakeSurvey> c = Robolectric.buildActivity(TakeSurvey.class, takeRequest.intent).setup();
		settle();
		return c;
	}

	/**
	 * Walks the children of one group and clicks each child whose survey id matches.
	 * performItemClick needs the flat position, which is derived from the packed child position
	 * because group headers and expanded children share one flat index. If nothing matches,
	 * nothing is clicked and the following getNextStartedActivity call finds no request.
	 */
	static void click(Surveys s, int group, long surveyId) {
		ExpandableListView list = s.findViewById(R.id.ListView01);
		for (int i = 0; i < list.getExpandableListAdapter().getChildrenCount(group); i++) {
			if (((Survey) list.getExpandableListAdapter().getChild(group, i)).getSurveyID() == surveyId) {
				list.performItemClick(null, list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(group, i)), i);
			}
		}
	}

	/**
	 * Ids in adapter order. The null-adapter check yields an empty list, rather than failing,
	 * while the list has no adapter yet.
	 */
	static List<Long> listed(Surveys s, int group) {
		ExpandableListView list = s.findViewById(R.id.ListView01);
		List<Long> ids = new ArrayList<Long>();
		for (int i = 0; list.getExpandableListAdapter() != null && i < list.getExpandableListAdapter().getChildrenCount(group); i++) {
			ids.add(((Survey) list.getExpandableListAdapter().getChild(group, i)).getSurveyID());
		}
		return ids;
	}

	/** Lets queued work and layout passes run. */
	public static void settle() {
		// Advances the paused main looper's clock by 100 ms, running everything posted up to then,
		// including delayed tasks due within that time.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
	}

	/**
	 * The section editor's view is the first child of the scrolling container; the tests fetch it
	 * afresh after every Next rather than keeping an old reference.
	 */
	private static View section(TakeSurvey t) {
		return ((ViewGroup) t.findViewById(R.id.scrollingSurveyUIContainer)).getChildAt(0);
	}

	/**
	 * Text such as "Question 3 of 12", which the tests use to tell which section is showing.
	 */
	private static String title(TakeSurvey t) {
		return ((TextView) t.findViewById(com.markupartist.android.widget.actionbar.R.id.actionbar_title)).getText().toString();
	}

	/**
	 * Clicks the inner item view of the first action, where the handler sits. The settle lets
	 * validation, the submission and the switch to the next section run.
	 */
	private static void next(TakeSurvey t) {
		ViewGroup actions = t.findViewById(com.markupartist.android.widget.actionbar.R.id.actionbar_actions);
		actions.getChildAt(0).findViewById(com.markupartist.android.widget.actionbar.R.id.actionbar_item).performClick();
		settle();
	}

	/**
	 * Coordinates are relative to the view. The event is recycled after dispatch, since obtain()
	 * takes it from a shared pool.
	 */
	private static void touch(View v, int action, float x, float y) {
		MotionEvent e = MotionEvent.obtain(0, 0, action, x, y, 0);
		v.dispatchTouchEvent(e);
		e.recycle();
	}

	/** Taps a slider at that fraction of its width. */
	private static void slide(View seekBar, float fraction) {
		// Taps down and up at one point. For example, with fraction 0.5 on a bar 200 px wide, the
		// tap lands at x = 100, on the vertical middle.
		touch(seekBar, MotionEvent.ACTION_DOWN, seekBar.getWidth() * fraction, seekBar.getHeight() / 2f);
		touch(seekBar, MotionEvent.ACTION_UP, seekBar.getWidth() * fraction, seekBar.getHeight() / 2f);
	}

	private static void pick(View section, int... rows) {
		ListView list = section.findViewById(R.id.answerListView);
		// Position and id are both the row index. getChildAt counts only visible children, so the
		// rows must be on screen.
		for (int row : rows) list.performItemClick(list.getChildAt(row), row, row);
	}

	/**
	 * Clicks one face of the smiley row by its child index in the smileyMultiType container.
	 */
	private static void smiley(TakeSurvey t, int index) {
		((ViewGroup) section(t).findViewById(R.id.smileyMultiType)).getChildAt(index).performClick();
	}

	/** Touches each row's number field, then types into it. */
	private static void type(View section, String... values) {
		ListView list = section.findViewById(R.id.answerListView);
		for (int i = 0; i < values.length; i++) {
			// Child i is the i-th visible row, so values reach on-screen rows in order.
			EditText field = list.getChildAt(i).findViewById(R.id.editRank);
			// A touch precedes the typing, as with a real user, before the text is set.
			touch(field, MotionEvent.ACTION_DOWN, 1, 1);
			touch(field, MotionEvent.ACTION_UP, 1, 1);
			field.setText(values[i]);
		}
	}

	/** "questionID:answerID[:rank]" per response, or ":binaryData" for an upload. */
	private static List<String> answers(JSONObject submission) throws Exception {
		// Responses with binaryData give "question:data". Others give "question:answer", then
		// ":rank" when a rank is present, then ":text" when text is present. For example,
		// "101081:1010811:2" carries rank 2, and the comment section's entry ends in its typed
		// text.
		List<String> out = new ArrayList<String>();
		JSONArray responses = submission.getJSONArray("responses");
		for (int i = 0; i < responses.length(); i++) {
			JSONObject r = responses.getJSONObject(i);
			out.add(r.getLong("questionID") + ":" + (r.has("binaryData") ? r.getString("binaryData")
					: r.getLong("answerID") + (r.has("rank") ? ":" + r.getInt("rank") : "") + (r.has("text") ? ":" + r.getString("text") : "")));
		}
		return out;
	}

	/** The stored submissions of that survey, in order. */
	private List<JSONObject> submissions(long surveyId) throws Exception {
		// serverState holds every survey's submissions; filtering by id keeps them in server
		// order.
		JSONArray all = serverState("submissions");
		List<JSONObject> out = new ArrayList<JSONObject>();
		for (int i = 0; i < all.length(); i++) {
			if (all.getJSONObject(i).getLong("surveyID") == surveyId) out.add(all.getJSONObject(i));
		}
		return out;
	}

	@Test
	public void surveyTakenThroughEverySectionTypeIsSubmittedAndMovesToHistory() throws Exception {
		// External storage is marked mounted before the survey opens, so the state holds from
		// TakeSurvey's start.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ActivityController<TakeSurvey> c = open(101);
		TakeSurvey t = c.get();
		assertEquals("Question 1 of 12", title(t));
		// Opening the survey records exactly one start on the server.
		assertEquals(1, serverState("startedSurveys").length());
		// The first section needs no answer; Next passes straight away.
		next(t); // Q
		pick(section(t), 1); next(t); // U: Weekly
		// Reaching the smiley section makes TakeSurvey request landscape.
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, t.getRequestedOrientation());
		// the screen turns for the smiley scale, and the survey keeps its place
		Configuration landscape = new Configuration(t.getResources().getConfiguration());
		landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
		// assertSame proves the configuration change does not recreate the activity; TakeSurvey
		// keeps its instance and therefore its position.
		c.configurationChange(landscape);
		assertSame(t, c.get());
		assertEquals("Question 3 of 12", title(t));
		smiley(t, 3); next(t); // U_G: Agree
		smiley(t, 1);
		// Row 1 was clicked above; its label and its pressed drawable confirm that the click took
		// effect.
		View agree = ((ViewGroup) section(t).findViewById(R.id.smileyMultiType)).getChildAt(1);
		assertEquals("Agree", ((TextView) agree.findViewById(R.id.txtsmiley)).getText().toString());
		assertEquals(R.drawable.smiley_bool_agree_pressed, shadowOf(((ImageView) agree.findViewById(R.id.imgSmiley)).getDrawable()).getCreatedFromResId());
		next(t); // U_F: Agree
		pick(section(t), 0, 2); next(t); // M: Bakery, Dairy
		((EditText) section(t).findViewById(R.id.commentEdit)).setText("Longer opening hours"); next(t); // T
		ListView grid = section(t).findViewById(R.id.answerListView);
		// Taps near the right end and at the middle of the first two grid rows' sliders.
		slide(grid.getChildAt(0).findViewById(R.id.seekBar), 0.99f);
		slide(grid.getChildAt(1).findViewById(R.id.seekBar), 0.5f);
		next(t); // B: Excellent, Good
		// The typed ranks 2, 1 and 3 come back as ":2", ":1" and ":3" on the rank section's three
		// answers.
		type(section(t), "2", "1", "3"); next(t); // R
		ListView drag = section(t).findViewById(android.R.id.list);
		// Drags from the first row to just below the third row's top. The submitted ranks run 0 to
		// 3 in the new order, with the dragged item at rank 2.
		touch(drag, MotionEvent.ACTION_DOWN, 10, 10);
		touch(drag, MotionEvent.ACTION_UP, 10, drag.getChildAt(2).getTop() + 10);
		next(t); // R_C: Chips dragged below Fruit
		// Constant sum: 50 + 30 + 20 = 100.
		type(section(t), "50", "30", "20"); next(t); // S
		section(t).findViewById(R.id.btnBrowse).performClick();
		// Browse starts a chooser for a result. A five-byte file is returned as if it had been
		// picked, and its bytes 1,2,3,4,5 appear Base64-encoded as "AQIDBAU=".
		IntentForResult chooser = shadowOf(t).getNextStartedActivityForResult();
		File photo = new File(t.getCacheDir(), "shelf.png");
		Files.write(photo.toPath(), new byte[] { 1, 2, 3, 4, 5 });
		shadowOf(t).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
		next(t); // L
		assertEquals("Question 12 of 12", title(t));
		slide(section(t).findViewById(R.id.npsSeekBar), 0.95f);
		next(t); // N: 9

		assertTrue(t.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(t).getResultCode());
		List<JSONObject> sent = submissions(101);
		// Eleven stored submissions: ten partial ones, then one final one.
		assertEquals(11, sent.size());
		List<String> all = new ArrayList<String>();
		for (int i = 0; i < 10; i++) {
			assertTrue(sent.get(i).getBoolean("partial"));
			all.addAll(answers(sent.get(i)));
		}
		// The final submission repeats every earlier answer and adds the last section's answer, as
		// the next two steps check.
		assertFalse(sent.get(10).getBoolean("partial"));
		assertEquals(Arrays.asList("101021:1010212", "101031:1010314", "101041:1010412", "101051:1010511",
				"101051:1010513", "101061:1010611:Longer opening hours", "101071:1010715", "101072:1010723",
				"101081:1010811:2", "101081:1010812:1", "101081:1010813:3", "101091:1010912:0", "101091:1010913:1",
				"101091:1010911:2", "101091:1010914:3", "101101:1011011:50", "101101:1011012:30",
				"101101:1011013:20", "101111:AQIDBAU="), all);
		all.add("101121:1011220");
		assertEquals(all, answers(sent.get(10)));

		// An OK result handed back to Surveys moves the survey from group 0 to group 1.
		shadowOf(surveys).receiveResult(takeRequest.intent, Activity.RESULT_OK, null);
		settle();
		assertFalse(listed(surveys, 0).contains(101L));
		assertTrue(listed(surveys, 1).contains(101L));
		// the survey just completed opens its report
		((ExpandableListView) surveys.findViewById(R.id.ListView01)).expandGroup(1);
		click(surveys, 1, 101);
		// In history, a click starts a plain view intent (not for a result) that opens the
		// survey's report.
		Intent report = shadowOf(surveys).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, report.getAction());
		assertEquals("https://panel.example/reports/101", report.getDataString());
	}

	@Test
	public void aVideoSectionGetsTheVideoEditorAndACancelledCaptureAnswersNoPhoto() throws Exception {
		// Builds a one-section video survey directly and passes it through the "survey" extra,
		// bypassing the Surveys list.
		signInPanelist();
		Survey survey = new Survey();
		survey.fromJSON("{id:106,sections:[{sectionID:1,type:'L',subtype:'V',questions:[{questionID:11,text:'Film the shelf'}]}]}", "survey");
		Intent intent = new Intent(WelneBex.getContext(), TakeSurvey.class).putExtra("survey", WelneBex.setIntentParameter(survey));
		TakeSurvey t = Robolectric.buildActivity(TakeSurvey.class, intent).setup().get();
		// Only the video editor's layout carries the play button, so finding it shows which editor
		// was chosen.
		assertNotNull(section(t).findViewById(R.id.btnPlayVideo));

		Section shelf = new Section();
		shelf.fromJSON("{sectionID:2,type:'L',subtype:'B',required:true,questions:[{questionID:21,text:'Shelf'}]}", null);
		// The photo editor is loaded into a throwaway layout. The camera request is started and no
		// picture ever returns, so the required section has nothing to save.
		Ethnography photo = new Ethnography(t);
		photo.load(new LinearLayout(t), t, survey, shelf);
		photo.createChooserIntent(1); // the capture button's camera request, which the user then cancels
		assertFalse(photo.save(shelf));
	}

	@Test
	public void sectionLogicSkipsToTheSectionItNamesAndBackReturnsAlongTheWayTaken() throws Exception {
		// In survey 102, answering No to the first question skips the second and jumps to question
		// 3.
		TakeSurvey t = open(102).get();
		pick(section(t), 1); next(t); // Purchase: No
		assertEquals("Question 3 of 4", title(t));
		ListView brands = section(t).findViewById(R.id.answerListView);
		List<String> shown = new ArrayList<String>();
		for (int i = 0; i < brands.getCount(); i++) shown.add(brands.getItemAtPosition(i).toString());
		// The brands are compared as a set, so their display order does not matter; Crest is then
		// picked at whatever index it was shown.
		assertEquals(new HashSet<String>(Arrays.asList("Acme", "Bolt", "Crest", "Dune")), new HashSet<String>(shown));
		pick(section(t), shown.indexOf("Crest"));
		next(t);
		assertEquals("Question 4 of 4", title(t));
		// The second submission holds only question 3's answer.
		assertEquals(Arrays.asList("102031:1020313"), answers(submissions(102).get(1)));

		// Back retraces the path actually taken: from 4 to 3, then from 3 straight to 1, never to
		// the skipped question 2.
		t.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals("Question 3 of 4", title(t));
		t.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		settle();
		assertEquals("Question 1 of 4", title(t));
		// Answering Yes instead follows the other branch, to question 2.
		pick(section(t), 0); next(t); // Yes
		assertEquals("Question 2 of 4", title(t));
	}

	@Test
	public void requiredSectionRefusesNextWithItsEditorsMessage() throws Exception {
		TakeSurvey t = open(101).get();
		// The first Next passes the free section; the second is refused, because the required
		// single-choice section has nothing picked.
		next(t);
		next(t);
		assertEquals("Please answer this question", ShadowToast.getTextOfLatestToast());
		assertEquals("Question 2 of 12", title(t));
		pick(section(t), 0); next(t);
		next(t);
		assertEquals("Please answer this question", ShadowToast.getTextOfLatestToast());
		assertEquals("Question 3 of 12", title(t));
		smiley(t, 0); next(t);
		smiley(t, 0); next(t);
		// Three picks where at most two are allowed is refused with the editor's own message.
		pick(section(t), 0, 1, 2); next(t);
		assertEquals("Please select at most 2 answer(s)", ShadowToast.getTextOfLatestToast());
		assertEquals("Question 5 of 12", title(t));
		// Three submissions after four accepted Nexts; refused presses add none.
		assertEquals(3, submissions(101).size());
	}

	@Test
	public void offlineSubmitIsQueuedAndSentWhenTheNetworkIsBack() throws Exception {
		TakeSurvey t = open(102).get();
		ConnectivityManager cm = (ConnectivityManager) t.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo network = cm.getActiveNetworkInfo();
		// With no active network, the submissions fail to reach the server.
		shadowOf(cm).setActiveNetworkInfo(null);
		pick(section(t), 1); next(t);
		// Question 3 is left unanswered, and Next still passes.
		next(t);
		pick(section(t), 2); next(t);
		assertEquals(Activity.RESULT_OK, shadowOf(t).getResultCode());
		// Nothing reaches the server, and one file waits in the queue directory. The partial
		// submissions made while offline are not queued; later only the final one arrives.
		assertTrue(submissions(102).isEmpty());
		File queue = SDCardUtils.getFile(t, "SUBMIT_JSON_DIR", "");
		assertEquals(1, queue.list().length);

		shadowOf(surveys).receiveResult(takeRequest.intent, Activity.RESULT_OK, null);
		settle();
		// The finished survey is listed in history even though its upload is still queued.
		assertEquals(Arrays.asList(101L, 106L), listed(surveys, 0));
		assertEquals(Arrays.asList(103L, 102L), listed(surveys, 1));

		// back online with the server down: the file stays for the next time
		shadowOf(cm).setActiveNetworkInfo(network);
		server.stop();
		// The connectivity broadcast starts a resend of the queue. With the server down the resend
		// fails, and the file is kept.
		t.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		idle();
		assertEquals(1, queue.list().length);
		// The restarted server's port goes into the property holding the server URL, so the next
		// resend reaches the new instance.
		server = StubServer.start(0);
		System.setProperty("welnebex.server.url", "http://127.0.0.1:" + server.getPort());
		t.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		idle();
		assertEquals(0, queue.list().length);
		List<JSONObject> sent = submissions(102);
		assertEquals(1, sent.size());
		assertFalse(sent.get(0).getBoolean("partial"));
		// The one stored submission is the final one, without question 3.
		assertEquals(Arrays.asList("102011:1020112", "102041:1020413"), answers(sent.get(0)));
	}
}
