package net.welnebex.android.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import java.util.Arrays;
import java.util.List;

import net.welnebex.android.AppTestBase;
import net.welnebex.android.SDCardUtils;
import net.welnebex.android.WelneBex;
import net.welnebex.android.model.ForumTopic;
import net.welnebex.android.model.Profile;
import net.welnebex.android.model.User;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** The public calls the app offers with no screen of their own, run against the stub server. */
public class NoScreenCallsTest extends AppTestBase {

	private static final String POST_PROFILE = "surveyanalytics.welnebex.postProfile";
	private static final String GET_PROFILE = "surveyanalytics.welnebex.getProfile";

	@Test
	public void registerSavesTheNewUserAsCurrentAndShowsTheServersErrorForATakenEmail() throws Exception {
		Context screen = WelneBex.getContext();
		User fresh = new User();
		fresh.setEmail("new.member@example.com");
		fresh.setPassword("pw1");
		new RegisterTask(screen, null).execute(fresh);
		idle();
		User current = WelneBex.UM.getCurrentUser();
		JSONArray users = serverState("users");
		JSONObject stored = users.getJSONObject(users.length() - 1);
		assertEquals("new.member@example.com", stored.getString("email"));
		assertEquals(stored.getLong("panelMemberID"), current.getPanelMemberID());
		assertTrue(current.getLicense().isSurveys());

		User taken = new User();
		taken.setEmail("panelist@example.com");
		taken.setPassword("other");
		RegisterTask task = new RegisterTask(screen, null);
		task.setIsActive(true);
		task.execute(taken);
		idle();
		assertTrue(task.hasError());
		assertNull(task.get());
		assertEquals("The email panelist@example.com is already registered.", ShadowToast.getTextOfLatestToast());
		assertEquals(current.getPanelMemberID(), WelneBex.UM.getCurrentUser().getPanelMemberID());
	}

	@Test
	public void getTopicsParsesTheTopicsAndGivesAnEmptyListOnAnError() throws Exception {
		User user = signInPanelist();
		List<ForumTopic> topics = new GetTopicsTask(WelneBex.getContext(), null).execute(user).get();
		assertEquals(3, topics.size());

		GetTopicsTask failed = new GetTopicsTask(WelneBex.getContext(), null);
		failed.execute(new User()); // no such panel member
		assertTrue(failed.hasError());
		assertTrue(failed.get().isEmpty());
	}

	@Test
	public void submitProfilePostsOnlineAndOfflineQueuesOneProfileMergedAndPatchesTheCachedProfile() throws Exception {
		signInPanelist();
		Context ctx = WelneBex.getContext();
		Profile pets = profile(12, "M", "Cat, Dog");
		pets.getResponse().getAnswerIds().addAll(Arrays.asList(121L, 122L));
		submit(profile(11, "T", "Teacher"), pets);
		JSONArray saved = serverState("profileAnswers");
		assertEquals("Teacher [121,122]", saved.getJSONObject(0).getString("text") + " " + saved.getJSONObject(1).get("answerID"));

		shadowOf((ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		SDCardUtils.saveToSdcard(ctx, "{\"profile\":[{\"profileID\":11,\"type\":\"T\",\"value\":\"Teacher\"},"
				+ "{\"profileID\":13,\"type\":\"T\",\"value\":\"Paris\"}]}", "GET_JSON_DIR", GET_PROFILE);
		submit(profile(11, "T", "Nurse"));
		submit(profile(13, "T", "Rome"));
		submit(profile(11, "T", "Doctor"));
		assertEquals(2, serverState("profileAnswers").length());
		JSONArray queued = new JSONObject(SDCardUtils.readAsText(ctx, "SUBMIT_JSON_DIR", POST_PROFILE)).getJSONArray("responses");
		assertEquals("Doctor Rome", queued.getJSONObject(0).getString("text") + " " + queued.getJSONObject(1).getString("text"));
		JSONArray cached = new JSONObject(SDCardUtils.readAsText(ctx, "GET_JSON_DIR", GET_PROFILE)).getJSONArray("profile");
		assertEquals("Doctor Rome", cached.getJSONObject(0).getString("value") + " " + cached.getJSONObject(1).getString("value"));
	}

	private static Profile profile(long id, String type, String value) throws Exception {
		Profile profile = new Profile();
		profile.fromJSONObj(new JSONObject().put("profileID", id).put("type", type).put("value", value), "");
		return profile;
	}

	private static void submit(Profile... profiles) {
		new SubmitProfileAsyncTask(WelneBex.getContext(), null).execute(Arrays.asList(profiles));
		idle();
	}
}
