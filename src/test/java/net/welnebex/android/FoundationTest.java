/*
 * These tests run without a server request of their own: they check resource lookup by name and
 * the JSON round trips of Survey, DiaryComment and Section. The survey test builds a survey from
 * JSON, answers it, writes it out with toJSON and reads it back into a new object. Then it
 * compares every field it set, and finally the response payload.
 */
package net.welnebex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.util.ArrayList;
import java.util.Arrays;

import net.welnebex.ResourceFinder;
import net.welnebex.android.model.DiaryComment;
import net.welnebex.android.model.Question;
import net.welnebex.android.model.Response;
import net.welnebex.android.model.Section;
import net.welnebex.android.model.Survey;
import net.welnebex.android.ui.smallbiz.R;

import org.junit.Test;

/**
 * The foundation the screens rest on: brand resources and the survey model's JSON. Sign-in
 * through LoginTask and the server's error texts are covered through the Login screen in
 * ui.LoginHomeTest, the offline survey list cache through the Surveys screen in ui.SurveysTest.
 */
public class FoundationTest extends AppTestBase {

	@Test
	public void resourceFinderPrefersTheBrandVariantThenThePlainName() {
		Context ctx = WelneBex.getContext();
		// Example: the name req_profile_upd gives the id of its _smallbiz variant.
		// show_survey_tab_atlast gives its own id, since no variant is expected, and an unknown
		// name gives 0.
		assertEquals(R.string.req_profile_upd_smallbiz, ResourceFinder.getResourceId(ctx, R.string.class, "req_profile_upd"));
		assertEquals(R.string.show_survey_tab_atlast, ResourceFinder.getResourceId(ctx, R.string.class, "show_survey_tab_atlast"));
		assertEquals(0, ResourceFinder.getResourceId(ctx, R.string.class, "no_such_string"));
	}

	@Test
	public void surveyJsonRoundTripKeepsSectionsQuestionsAndResponses() {
		Survey survey = new Survey();
		// Two sections: the first has one question with two answers, the second one question with
		// a single answer with empty text.
		survey.fromJSON("{\"id\":7,\"invitationID\":70,\"title\":\"Shops\",\"qPointValue\":5,\"sections\":["
				+ "{\"sectionID\":71,\"type\":\"M\",\"subtype\":\"\",\"required\":true,\"minAnswers\":2,\"questions\":"
				+ "[{\"questionID\":711,\"text\":\"Which?\",\"answers\":[{\"id\":7111,\"text\":\"A\"},{\"id\":7112,\"text\":\"B\"}]}]},"
				+ "{\"sectionID\":72,\"type\":\"T\",\"questions\":[{\"questionID\":721,\"text\":\"Why?\",\"answers\":[{\"id\":7211,\"text\":\"\"}]}]}]}", "surveys");
		Response picked = survey.getSections().get(0).getQuestions().get(0).getResponse();
		// The answers are stored in reverse order with ranks, so the assertions below show that
		// list order survives the round trip.
		picked.setAnswerIds(new ArrayList<Long>(Arrays.asList(7112L, 7111L)));
		picked.setRanks(new ArrayList<Short>(Arrays.asList((short) 1, (short) 2)));
		picked.setContentUri("content://media/1");
		survey.getSections().get(1).getQuestions().get(0).getResponse().setText("Close by");

		Survey copy = new Survey();
		// Reads back with the same collection argument that built the original.
		copy.fromJSON(survey.toJSON(), "surveys");
		assertEquals(7, copy.getSurveyID());
		assertEquals(70, copy.getInvitationID());
		assertEquals(5, copy.getPointValue());
		Section section = copy.getSections().get(0);
		assertEquals(71, section.getSectionID());
		assertEquals("M", section.getType());
		assertTrue(section.isRequired());
		Question q = section.getQuestions().get(0);
		assertEquals("Which?", q.getQuestionText());
		assertEquals("B", q.getAnswers().get(1).getText());
		assertEquals(Arrays.asList(7112L, 7111L), q.getResponse().getAnswerIds());
		assertEquals(Arrays.asList((short) 1, (short) 2), q.getResponse().getRanks());
		assertEquals("content://media/1", q.getResponse().getContentUri());
		assertEquals("Close by", copy.getSections().get(1).getQuestions().get(0).getResponse().getText());
		// Compares the response payloads as strings, covering anything the single assertions above
		// miss.
		assertEquals(survey.getResponse().toString(), copy.getResponse().toString());
		// Each chosen answer is its own response, as the section logic reads them.
		assertEquals(3, survey.getResponse().length());

		// Cleared responses are sent as nothing.
		for (Section s : copy.getSections()) s.getQuestions().get(0).getResponse().clear();
		// Both questions are cleared, the one with the two answers and the one with the text, and
		// the payload has length 0.
		assertEquals(0, copy.getResponse().length());
	}

	@Test
	public void aCommentKeepsItsDateAndAReloadedSectionTakesCopiedAnswers() {
		DiaryComment comment = new DiaryComment();
		// The creation date carries a fractional second; the check only needs the reloaded value
		// to equal the first.
		comment.fromJSON("{\"id\":1,\"text\":\"Hi\",\"sourceID\":2,\"sourceName\":\"Ann\",\"creationDate\":\"2026-03-04 05:06:07.8\"}", "");
		DiaryComment copy = new DiaryComment();
		copy.fromJSON(comment.toJSON(), "");
		assertEquals(comment.getCreationDate(), copy.getCreationDate());

		String json = "{\"sectionID\":1,\"type\":\"U\",\"questions\":[{\"questionID\":11,\"answers\":[{\"id\":111}]}]}";
		Section shown = new Section();
		// shown is the section as displayed, holding the answer first.
		shown.fromJSON(json, null);
		shown.getQuestions().get(0).getResponse().setText("first");
		Section section = new Section();
		section.fromJSON(json, null);
		section.copyResponseFrom(shown);
		// Reloading section from the same JSON and copying again must pick up the newer answer,
		// second, not keep first.
		section.fromJSON(json, null);
		shown.getQuestions().get(0).getResponse().setText("second");
		section.copyResponseFrom(shown);
		assertEquals("second", section.getQuestions().get(0).getResponse().getText());
	}
}
