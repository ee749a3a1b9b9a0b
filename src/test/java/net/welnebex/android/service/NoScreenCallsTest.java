/*
 * Each test calls a task or service directly with no screen, or with null where a screen would go,
 * and reads the results back. It checks the current user, the stub server's state, toasts, task
 * status, and the files SDCardUtils keeps. Offline behaviour comes from removing the active
 * network. Storage states come from ShadowEnvironment.
 */
package net.welnebex.android.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.view.View;

import java.util.Arrays;
import java.util.List;

import kankan.wheel.R;

import net.welnebex.android.AppTestBase;
import net.welnebex.android.SDCardUtils;
import net.welnebex.android.WelneBex;
import net.welnebex.android.model.ForumTopic;
import net.welnebex.android.model.Profile;
import net.welnebex.android.model.Survey;
import net.welnebex.android.model.User;
import net.welnebex.android.ui.Surveys;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The public calls the app offers with no screen of their own, run against the stub server. */
public class NoScreenCallsTest extends AppTestBase {

	/**
	 * Used as file names: the queued profile posts and the cached profile, in SUBMIT_JSON_DIR and
	 * GET_JSON_DIR.
	 */
	private static final String POST_PROFILE = "surveyanalytics.welnebex.postProfile";
	private static final String GET_PROFILE = "surveyanalytics.welnebex.getProfile";

	@Test
	public void registerSavesTheNewUserAsCurrentAndShowsTheServersErrorForATakenEmail() throws Exception {
		Context context = WelneBex.getContext();
		User fresh = new User();
		fresh.setEmail("new.member@example.com");
		fresh.setPassword("pw1");
		new RegisterTask(context, null).execute(fresh);
		idle();
		User current = WelneBex.UM.getCurrentUser();
		JSONArray users = serverState("users");
		// The new member is the last user the server stored. The saved current user has that
		// member's id, and its licence includes surveys.
		JSONObject stored = users.getJSONObject(users.length() - 1);
		assertEquals("new.member@example.com", stored.getString("email"));
		assertEquals(stored.getLong("panelMemberID"), current.getPanelMemberID());
		assertTrue(current.getLicense().isSurveys());

		User taken = new User();
		taken.setEmail("panelist@example.com");
		taken.setPassword("other");
		RegisterTask task = new RegisterTask(context, null);
		// Marked active so that its error reaches the user as a toast.
		task.setIsActive(true);
		task.execute(taken);
		idle();
		assertTrue(task.hasError());
		// A failed registration gives null and leaves the earlier user current.
		assertNull(task.get());
		assertEquals("The email panelist@example.com is already registered.", ShadowToast.getTextOfLatestToast());
		assertEquals(current.getPanelMemberID(), WelneBex.UM.getCurrentUser().getPanelMemberID());
	}

	@Test
	public void getTopicsParsesTheTopicsAndGivesAnEmptyListOnAnError() throws Exception {
		User user = signInPanelist();
		// get returns at once because the background work already ran inside execute.
		List<ForumTopic> topics = new GetTopicsTask(WelneBex.getContext(), null).execute(user).get();
		assertEquals(3, topics.size());

		GetTopicsTask failed = new GetTopicsTask(WelneBex.getContext(), null);
		// A user with no fields set matches no panel member, so the server answers with an error.
		failed.execute(new User()); // no such panel member
		assertTrue(failed.hasError());
		// On an error the result is an empty list rather than null.
		assertTrue(failed.get().isEmpty());
		idle();
		// The status reads completed only after idle has run the posted result.
		assertEquals(WelneBexAsyncTaskStatus.StateCompleted, failed.getTaskStatus());
		failed.setIsActive(true); // a screen resuming with a finished task shows no progress
	}

	@Test
	public void aTaskCancelledWhileRunningHidesItsScreensProgress() throws Exception {
		User user = signInPanelist();
		Surveys screen = Robolectric.buildActivity(Surveys.class).setup().get();
		idle();
		GetTopicsTask task = new GetTopicsTask(screen, null);
		task.setIsActive(true);
		task.execute(user);
		// An active task shows its screen's progress bar as soon as it starts. cancelTask hides it
		// again before returning.
		assertEquals(View.VISIBLE, screen.findViewById(R.id.topProgressBar).getVisibility());
		task.cancelTask();
		assertEquals(View.GONE, screen.findViewById(R.id.topProgressBar).getVisibility());
	}

	@Test
	public void submitProfilePostsOnlineAndOfflineQueuesOneProfileMergedAndPatchesTheCachedProfile() throws Exception {
		signInPanelist();
		Context ctx = WelneBex.getContext();
		Profile pets = profile(12, "M", "Cat, Dog");
		pets.getResponse().getAnswerIds().addAll(Arrays.asList(121L, 122L));
		submit(profile(11, "T", "Teacher"), pets);
		JSONArray saved = serverState("profileAnswers");
		// Online, the text answer is stored as text, and the two picked answers are stored
		// together under one answerID, [121,122].
		assertEquals("Teacher [121,122]", saved.getJSONObject(0).getString("text") + " " + saved.getJSONObject(1).get("answerID"));

		// With no active network the submits below go to the queue file instead of the server.
		shadowOf((ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		// The cached profile starts with Teacher for profile 11 and Paris for profile 13.
		SDCardUtils.saveToSdcard(ctx, "{\"profile\":[{\"profileID\":11,\"type\":\"T\",\"value\":\"Teacher\"},"
				+ "{\"profileID\":13,\"type\":\"T\",\"value\":\"Paris\"}]}", "GET_JSON_DIR", GET_PROFILE);
		submit(profile(11, "T", "Nurse"));
		submit(profile(13, "T", "Rome"));
		submit(profile(11, "T", "Doctor"));
		// Four offline submits, touching profile 11 twice and 13 twice, the last one together with
		// 14.
		submit(profile(13, "T", "Milan"), profile(14, "T", "Blue"));
		assertEquals(2, serverState("profileAnswers").length());
		JSONArray queued = new JSONObject(SDCardUtils.readAsText(ctx, "SUBMIT_JSON_DIR", POST_PROFILE)).getJSONArray("responses");
		// The queue keeps one response per profile with its latest value, so 3 and not 5. The
		// order is Milan, Blue, then Doctor.
		assertEquals(3, queued.length());
		assertEquals("Milan Blue Doctor", queued.getJSONObject(0).getString("text") + " " + queued.getJSONObject(1).getString("text")
				+ " " + queued.getJSONObject(2).getString("text"));
		JSONArray cached = new JSONObject(SDCardUtils.readAsText(ctx, "GET_JSON_DIR", GET_PROFILE)).getJSONArray("profile");
		// The cache is patched in place: 11 now reads Doctor and 13 reads Milan.
		assertEquals("Doctor Milan", cached.getJSONObject(0).getString("value") + " " + cached.getJSONObject(1).getString("value"));
	}

	@Test
	public void submitSurveySendsEachTextAnswerAndNoFileItCannotReadOrStore() throws Exception {
		signInPanelist();
		Survey survey = new Survey();
		// Keys without quotes and strings in single quotes. The second section's question has no
		// answers, only the contentUri set below.
		survey.fromJSON("{id:106,sections:[{sectionID:1,type:'T',questions:[{questionID:11,answers:[{id:111}]},"
				+ "{questionID:12,answers:[{id:121}]}]},{sectionID:2,type:'L',subtype:'B',questions:[{questionID:21}]}]}", "survey");
		survey.getSections().get(0).getQuestions().get(0).getResponse().setText("Near");
		survey.getSections().get(0).getQuestions().get(1).getResponse().setText("Cheap");
		new SubmitSurveyAsyncTask(WelneBex.getContext(), null).execute(survey, 0);
		idle();
		JSONArray submissions = serverState("submissions");
		JSONArray sent = submissions.getJSONObject(submissions.length() - 1).getJSONArray("responses");
		// Each text answer is sent as its own response, in question order.
		assertEquals("Near Cheap", sent.getJSONObject(0).getString("text") + " " + sent.getJSONObject(1).getString("text"));

		// A photo that cannot be read, or no storage to build the upload in: an error, and nothing
		// sent or queued.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// A file URI pointing nowhere, so the photo cannot be read.
		survey.getSections().get(1).getQuestions().get(0).getResponse().setContentUri("file:///no/such/photo.png");
		// Mounted storage fails on the unreadable photo, and unmounted storage fails for lack of a
		// place to build the upload. Both must end in an error.
		for (String storage : new String[] {Environment.MEDIA_MOUNTED, Environment.MEDIA_UNMOUNTED}) {
			ShadowEnvironment.setExternalStorageState(storage);
			SubmitSurveyAsyncTask submit = new SubmitSurveyAsyncTask(WelneBex.getContext(), null);
			submit.execute(survey);
			idle();
			assertTrue(submit.hasError());
		}
		// No new submission reached the server, and SUBMIT_JSON_DIR holds no queued file.
		assertEquals(submissions.length(), serverState("submissions").length());
		assertEquals(0, SDCardUtils.getFile(WelneBex.getContext(), "SUBMIT_JSON_DIR", "").list().length);
	}

	private static Profile profile(long id, String type, String value) throws Exception {
		Profile profile = new Profile();
		profile.fromJSONObj(new JSONObject().put("profileID", id).put("type", type).put("value", value), "");
		return profile;
	}

	/**
	 * All the profiles given go in one task call, so one submit can carry several answers.
	 */
	private static void submit(Profile... profiles) {
		new SubmitProfileAsyncTask(WelneBex.getContext(), null).execute(Arrays.asList(profiles));
		idle();
	}
}
