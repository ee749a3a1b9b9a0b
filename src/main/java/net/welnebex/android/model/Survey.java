/*
 * Holds one survey's metadata and its ordered sections, built from JSON by fromJSONObj, which also
 * keeps the raw JSON text that toString returns. toJSONObj writes the fields back under the same
 * keys, and getResponse walks sections and questions to turn the stored responses into an array of
 * answer objects. fromJSONArray parses a list of surveys, skipping elements that fail. A cached
 * right-to-left check picks the list item layout and decides whether the display title and
 * subtitle are reshaped.
 */
package net.welnebex.android.model;

import android.util.Log;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kankan.wheel.R;

import net.welnebex.android.WelneBex;
import net.welnebex.android.Utils;
import net.welnebex.android.controller.JSONenabled;
import net.welnebex.arabic.ArabicUtilities;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Survey implements JSONenabled, Serializable {
	private static final long serialVersionUID = 1L;

	public static String TAG = "Survey";

	protected String title;

	protected String displayTitle = null;

	protected String displaySubtitle = null;

	protected long invitationID;

	protected long pointValue;

	protected String subtitle;

	protected long surveyID;

	protected String reportURL;

	/**
	 * Null until loadSurveySections runs. hasLogic, toJSONObj, getResponse and findSectionIndex
	 * iterate it without a null check.
	 */
	List<Section> sections = null;
	protected boolean isHistory = false;

	protected String logoURL;

	protected String logic = null;
	
	/**
	 * Raw JSON of the last fromJSONObj call; stays null for surveys built only through setters.
	 */
	protected String originalString;

	private String surveyURL = "";

	private boolean langRTL = false;
	/**
	 * Cache flag for isLangRTL; setTitle and setSubtitle clear it so the next call re-evaluates.
	 */
	private boolean langChecked = false;

	/**
	 * isLangRTL uses the current user's language, not this field.
	 */
	private int languageId = UserLanguage.RTL_LANGUAGE_ID;

	public Survey() {
	}

	

	public long getSurveyID() {
		return this.surveyID;
	}

	public boolean isHistory() {
		return this.isHistory;
	}

	public String getLogoURL() {
		return this.logoURL;
	}

	public String getReportURL() {
		return this.reportURL;
	}

	public String getLogic() {
		return this.logic;
	}

	public void setLogoURL(String nLogo) {
		this.logoURL = nLogo;
	}

	public void setReportURL(String nReport) {
		this.reportURL = nReport;
	}

	public void setLogic(String logic) {
		this.logic = logic;
	}

	public void setSurveyID(long surveyID) {
		this.surveyID = surveyID;
	}

	public void setHistory(boolean isHistory) {
		this.isHistory = isHistory;
	}

	public List<Section> getSections() {
		return sections;
	}

	public long getInvitationID() {
		return invitationID;
	}

	public void setInvitationID(long inviteId) {
		invitationID = inviteId;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
		this.displayTitle = null;
		this.langChecked = false;
	}

	public String getSubtitle() {
		return subtitle;
	}

	public void setSubtitle(String subtitle) {
		this.subtitle = subtitle;
		this.displaySubtitle = null;
		this.langChecked = false;
	}

	public long getPointValue() {
		return pointValue;
	}

	public void setPointValue(long pointValue) {
		this.pointValue = pointValue;
	}
	
	public void setOriginalString(String originalString){
		this.originalString = originalString;
	}
	
	public String getOriginalString(){
		return this.originalString;
	}
	
	public void setSurveyURL(String surveyURL) {
		this.surveyURL = surveyURL;
	}

	public String getSurveyURL() {
		return this.surveyURL;
	}

	/**
	 * True if the survey itself or any section has non-empty logic. Example: empty survey logic
	 * and logic on the second section gives true.
	 */
	public boolean hasLogic() {

		if (this.logic != null && this.logic.length() > 0) {

			return true;

		}

		for (int i = 0; i < this.sections.size(); i++) {

			if (this.sections.get(i).hasLogic()) {

				return true;

			}

		}

		return false;

	}

	
	@Override
	public String toJSON() {
		return this.toJSONObj().toString();
	}

	
	/**
	 * Keys such as "id" and "qPointValue" match what fromJSONObj reads. On JSONException the
	 * object built so far is returned.
	 */
	public JSONObject toJSONObj() {

		JSONObject survey = new JSONObject();
		try {
			survey.put("id", this.surveyID);
			survey.put("invitationID", this.invitationID);
			survey.put("logoURL", this.logoURL);
			survey.put("reportURL", this.reportURL);
			survey.put("logic", this.logic);
			survey.put("surveyURL", this.surveyURL);
			survey.put("title", this.title);
			survey.put("subtitle", this.subtitle);
			survey.put("qPointValue", this.pointValue);

			JSONArray sects = new JSONArray();
			for (int i = 0; i < this.sections.size(); i++) {
				Section section = this.sections.get(i);
				sects.put(section.toJSONObj());
			}
			survey.put("sections", sects);

		} catch (JSONException e) {

		}

		return survey;
	}
	
	@Override
	public String toString(){
		// Returns the stored raw JSON, which is null if fromJSONObj never ran.
		return this.originalString;
	}

	/**
	 * Builds one object per chosen answer, and one per answered free-form question. Free-form
	 * sections send the text under "topcStarterVw" together with the question's first answer id,
	 * so such a question needs at least one answer. Returns null on JSONException.
	 */
	public JSONArray getResponse() {
		WelneBex.UM.getCurrentUser();
		JSONArray jsonArray = new JSONArray();
		try {
			for (int si = 0; si < this.getSections().size(); si++) {
				Section s = this.getSections().get(si);
				for (int qi = 0; qi < s.getQuestions().size(); qi++) {
					Question q = s.getQuestions().get(qi);
					Response response = q.getResponse();
					// A section with a null type throws here.
					if (s.getType().equalsIgnoreCase(Section.SECTION_TYPE_FREE_FORM)) {
						// Null or empty text adds nothing. Example: text "ok" on question 12 gives
						// one object with questionID 12, the text, and the id of the question's
						// first answer.
						if (Utils.stringIsNullOrEmpty(response.getText()) == false) {
							JSONObject inner = new JSONObject();
							inner.put("questionID", q.getQuestionId());
							inner.put("topcStarterVw", response.getText());

							inner.put("answerID", q.getAnswers().get(0).getId());
							jsonArray.put(inner);
						}
					} else {
						// Each selected id gives its own object. Example: ids [3, 7] on question
						// 12 give two objects, both with questionID 12. A null id list adds
						// nothing.
						if (response.getAnswerIds() != null) {
							for (int ai = 0; ai < response.getAnswerIds().size(); ai++) {
								JSONObject inner = new JSONObject();
								inner.put("answerID", response.getAnswerIds().get(ai));
								inner.put("questionID", q.getQuestionId());
								jsonArray.put(inner);
							}
						}
					}
				}
			}

			return jsonArray;
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}
	}

	
	@Override
	public void fromJSON(String jsonString, String type) {
		try {
			JSONObject json = new JSONObject(jsonString);
			this.fromJSONObj(json,type);
		} catch (JSONException e) {
			Log.e(TAG, "Eception parsing " + jsonString);
		}
	}

	/**
	 * Replaces the list. Section.fromJSONObj logs its own parse errors, so only a non-object
	 * element throws here.
	 */
	public void loadSurveySections(JSONArray jsa) throws JSONException {

		int numSections = jsa.length();

		this.sections = new ArrayList<Section>();

		for (int i = 0; i < numSections; i++) {

			JSONObject nextSurveySection = jsa.getJSONObject(i);

			Section sec = new Section();

			sec.fromJSONObj(nextSurveySection,null);

			this.sections.add(sec);

		}

	}

	
	@Override
	public void fromJSONObj(JSONObject jsonObj,String type) {

		try {
			this.originalString = jsonObj.toString();
			
			if (jsonObj.has("title")) {
				this.setTitle(jsonObj.getString("title"));
			}
			if (jsonObj.has("logoURL")) {
				this.setLogoURL(jsonObj.getString("logoURL"));
			}
			if (jsonObj.has("reportURL")) {
				this.setReportURL(jsonObj.getString("reportURL"));
			}
			if (jsonObj.has("invitationID")) {
				this.setInvitationID(jsonObj.getLong("invitationID"));
			}

			if (jsonObj.has("qPointValue")) {
				this.setPointValue(jsonObj.getLong("qPointValue"));
			}
			if (jsonObj.has("id")) {
				this.setSurveyID(jsonObj.getLong("id"));
			}
			if (jsonObj.has("subtitle")) {
				this.setSubtitle(jsonObj.getString("subtitle"));
			}
			if (jsonObj.has("logic")) {
				this.setLogic(jsonObj.getString("logic"));
			}

			if (jsonObj.has("surveyURL")) {
				this.setSurveyURL(jsonObj.getString("surveyURL"));
			}

			if (jsonObj.has("sections")) {
				this.loadSurveySections(jsonObj.getJSONArray("sections"));
			}

			// Only the exact, case-sensitive string "history" sets the flag; null or any other
			// value clears it. An earlier exception skips this step.
			if ("history".equals(type)) {
				this.setHistory(true);
			} else {
				this.setHistory(false);
			}

		} catch (JSONException jse) {
			Log.e(TAG, "Eception parsing " + jse);
		}

	}

	public static List<Survey> fromJSONArray(JSONArray jarray, String type) {
		return fromJSONArray(jarray, type, false);
	}

	/**
	 * Elements that are not objects are logged and skipped, and the logged count is the array
	 * length including them.
	 */
	public static List<Survey> fromJSONArray(JSONArray jarray, String type, boolean removeDuplicate) {

		int numSurveys = jarray.length();

		ArrayList<Survey> surveys = new ArrayList<Survey>();

		for (int i = 0; i < numSurveys; i++) {

			try {

				JSONObject nextSurveyJO = jarray.getJSONObject(i);

				Survey nextSurvey = new Survey();

				nextSurvey.fromJSONObj(nextSurveyJO,type);

				surveys.add(nextSurvey);

			} catch (JSONException e) {
				Log.e(TAG, e.toString());
			}

		}
		Log.i(TAG, numSurveys + " surveys loaded");
		return surveys;
	}
	
	public void setLanguageId(int languageId){
		this.languageId = languageId;
	}
	
	public int getLanguageId(){
		return this.languageId;
	}

	/**
	 * Needs a current user with a default language. The result is cached until setTitle or
	 * setSubtitle clears it.
	 */
	public boolean isLangRTL() {
		if (this.langChecked) {
			return this.langRTL;
		}
		User user = WelneBex.UM.getCurrentUser();
		this.langRTL = false;
		if(UserLanguage.isRTL(user.getDefaultLanguage().getLanguageId()) && (ArabicUtilities.hasArabicLetters(this.getTitle()) || ArabicUtilities.hasArabicLetters(this.getSubtitle()))){
			this.langRTL = true;
		}
		this.langChecked = true;
		return this.langRTL;
	}

	public int getListItemLayout() {
		return (this.isLangRTL() ? R.layout.survey_list_item_rtl : R.layout.survey_list_item);
	}

	/**
	 * True when the given root id does not match the root expected for this survey's direction.
	 * Example: a right-to-left survey given list_item_root returns true.
	 */
	public boolean needToChangeItemLayout(int curRootId) {
		int listItemId;
		if (this.isLangRTL()) {
			listItemId = R.id.list_item_root_rtl;
		} else {
			listItemId = R.id.list_item_root;
		}
		return curRootId != listItemId;
	}

	public String getDisplayTitle() {
		if (this.displayTitle == null) {
			if (this.isLangRTL()) {
				this.displayTitle = ArabicUtilities.reshape(this.getTitle());
			} else {
				this.displayTitle = this.getTitle();
			}
		}
		return this.displayTitle;
	}

	public String getDisplaySubtitle() {
		if (this.displaySubtitle == null) {
			if (this.isLangRTL()) {
				this.displaySubtitle = ArabicUtilities.reshape(this.getSubtitle());
			} else {
				this.displaySubtitle = this.getSubtitle();
			}
		}
		return this.displaySubtitle;
	}
	
	/**
	 * Returns the index of the first section with that id, or -1 when none matches.
	 */
	public int findSectionIndex(long sectionId){
		int sectionIndx = -1;
		for(int i=0;i<this.sections.size();i++){
			Section curSec = this.sections.get(i);
			if(curSec.getSectionID() == sectionId){
				sectionIndx = i;
				break;
			}
		}
		
		return sectionIndx;
	}

}
