/*
 * Models one survey section: a type code and subtype, a title, scale anchors, answer-count rules
 * and an ordered list of Question objects. fromJSONObj fills the fields from a JSON object and
 * builds the questions through loadQuestions, and toJSONObj writes most of the fields back.
 * copyResponseFrom moves responses from another section by question id, using a lookup map that is
 * built lazily and that loadQuestions drops. Right-to-left detection combines the current user's
 * default language with Arabic letters in the title or questions, and getDisplayTitle caches the
 * reshaped title.
 */
package net.welnebex.android.model;

import android.util.Log;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

import net.welnebex.android.WelneBex;
import net.welnebex.android.controller.JSONenabled;
import net.welnebex.arabic.ArabicUtilities;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Section implements JSONenabled, Serializable {
	private static final long serialVersionUID = 1L;
	public static String TAG = "Section";
	/**
	 * Single-letter type codes read from the JSON "type" key. isSupported compares them ignoring
	 * case, so "m" matches "M".
	 */
	public static final String SECTION_TYPE_MULTISELECT = "M";
	public static final String SECTION_TYPE_UNISELECT = "U";
	public static final String SECTION_TYPE_DESCRIPTION = "Q";
	public static final String SECTION_TYPE_FREE_FORM = "T";
	public static final String SECTION_TYPE_NPS = "N";
	public static final String SECTION_TYPE_RANKED_ORDER = "R";
	public static final String SECTION_TYPE_GRID = "B";
	public static final String SECTION_TYPE_CONSTANT_SUM = "S";
	public static final String SECTION_TYPE_ETHNOGRAPHY = "L";
	/**
	 * Subtype codes are compared against the "subtype" field, not "type", so the photo subtype "B"
	 * does not clash with the grid type "B".
	 */
	public static final String SECTION_SUBTYPE_ETHNOGRAPHY_PHOTO = "B";
	public static final String SUBTYPE_UNISELECT_SMILEY = "G";
	public static final String SUBTYPE_UNISELECT_SMILEY_BOOL = "F";
	public final static String SUBTYPE_UPLOAD_AUDIO = "D";
	public final static String SUBTYPE_UPLOAD_VIDEO = "V";
	public final static String SECTION_TYPE_TUBEPULSE = "P";
	public final static String SECTION_TYPE_DATETIME = "E";
	public final static String SUBTYPE_DRAGGABLE_RANK = "C";

	/**
	 * Filled with optString, so an absent key leaves "" rather than null.
	 */
	private String preprocessor;

	protected String title;
	/**
	 * Cache for getDisplayTitle; null means it must be recomputed, and setTitle resets it.
	 */
	protected String displayTitle = null;
	protected String type;
	/**
	 * Stays null unless the JSON has a "logic" key; hasLogic treats null and "" alike.
	 */
	protected String logic = null;
	protected long sectionID;
	private String leftAnchor;
	private String rightAnchor;
	protected boolean required = false;
	private int minAnswers = 0;
	private boolean exactMinAnswers = false;

	private boolean random = false;

	/**
	 * When set, getSectionToShow returns this section instead of the receiver.
	 */
	private Section randomizedSection = null;

	protected String subtype;

	/**
	 * Null until loadQuestions or setQuestions runs. toJSONObj, isQuestionLangRtl and
	 * copyResponseFrom iterate it without a null check, so it must be set before they are called.
	 */
	protected ArrayList<Question> questions;

	// -----------map for faster access by question id when copying/merging
	// responses---------
	private HashMap<Long, Question> questionsMap = null;

	// Next two fields are for question and answers.
	// In case of a grid we have to check if any of the related answers is RTL.
	private boolean langRTL = false;
	private boolean langChecked = false;

	// If an answer has a Arabic charactor, set this to true.
	private boolean answerLangRTL = false;

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
		this.displayTitle = null;
		this.langChecked = false;
	}

	/**
	 * type must be set, or the first equalsIgnoreCase call throws NullPointerException. Nine codes
	 * return true; the tube-pulse "P", date-time "E" and any unknown code return false.
	 */
	public boolean isSupported() {
		boolean supported;
		if (this.getType().equalsIgnoreCase(SECTION_TYPE_DESCRIPTION)) {
			supported = true;
		} else if (this.getType().equalsIgnoreCase(SECTION_TYPE_UNISELECT)) {
			supported = true;
		} else if (this.getType().equalsIgnoreCase(SECTION_TYPE_MULTISELECT)) {
			supported = true;
		} else if (this.getType().equalsIgnoreCase(SECTION_TYPE_FREE_FORM)) {
			supported = true;
		} else if (this.getType().equalsIgnoreCase(SECTION_TYPE_GRID)) {
			supported = true;
		} else if (this.getType().equalsIgnoreCase(SECTION_TYPE_RANKED_ORDER)) {
			supported = true;
		} else if (this.getType().equalsIgnoreCase(SECTION_TYPE_CONSTANT_SUM)) {
			supported = true;
		} else if (this.getType().equalsIgnoreCase(SECTION_TYPE_ETHNOGRAPHY)) {
			supported = true;
		} else if (this.getType().equalsIgnoreCase(SECTION_TYPE_NPS)) {
			supported = true;
		} else {
			supported = false;
		}
		return supported;
	}

	/**
	 * If two questions share an id, the later one replaces the earlier in the map, so only the
	 * later one receives copied responses.
	 */
	private void initQuestionsMap() {
		this.questionsMap = new HashMap<Long, Question>();
		for (int i = 0; i < this.questions.size(); i++) {
			Question curQuestion = this.questions.get(i);
			this.questionsMap.put(curQuestion.getQuestionId(), curQuestion);
		}
	}

	/**
	 * Section does not override equals, so the early return only catches the very same instance.
	 */
	public void copyResponseFrom(Section section) {
		if (this.equals(section)) { // If the sections are same, there's nothing
									// to do.
			return;
		}
		// The map is built at the first copy after the questions were loaded; loadQuestions drops
		// it, so it always reflects the current questions list.
		if (this.questionsMap == null) {
			this.initQuestionsMap();
		}
		for (int i = 0; i < section.getQuestions().size(); i++) {
			Question sourceQuestion = section.getQuestions().get(i);
			long questionId = sourceQuestion.getQuestionId();
			Response response = sourceQuestion.getResponse();
			// Source questions with no matching id here are skipped. Example: source ids 5 and 9
			// against local id 5 only; question 5 gets its response and 9 is ignored.
			if (this.questionsMap.containsKey(questionId)) {
				Question curQuestion = this.questionsMap.get(questionId);
				curQuestion.setResponse(response);
			}
		}
	}

	
	/**
	 * Replaces the whole list. If an element is not a JSON object, getJSONObject throws and the
	 * list keeps only the questions parsed before it.
	 */
	public void loadQuestions(JSONArray jsa) throws JSONException {

		int numQs = jsa.length();

		this.questions = new ArrayList<Question>();
		this.questionsMap = null;

		for (int i = 0; i < numQs; i++) {

			JSONObject nextQuestion = jsa.getJSONObject(i);

			Question quest = new Question();

			quest.fromJSONObj(nextQuestion,null);

			this.questions.add(quest);

		}

	}

	
	@Override
	public String toJSON() {
		return this.toJSONObj().toString();
	}

	
	/**
	 * On JSONException the object built so far is returned. title, logic and preprocessor are not
	 * written, so they are lost if the output is read back through fromJSONObj.
	 */
	public JSONObject toJSONObj() {
		JSONObject section = new JSONObject();
		try {
			section.put("random", this.random);
			section.put("sectionID", this.sectionID);
			section.put("type", this.type);
			section.put("required", this.required);
			section.put("subtype", this.subtype);
			section.put("rightAnchor", this.rightAnchor);
			section.put("leftAnchor", this.leftAnchor);
			section.put("minAnswers", this.minAnswers);
			section.put("exactMinAnswers", this.exactMinAnswers);

			JSONArray questions = new JSONArray();
			for (int i = 0; i < this.questions.size(); i++) {
				Question question = this.questions.get(i);
				questions.put(question.toJsonObj());
			}

			section.put("questions", questions);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return section;
	}

	
	@Override
	public void fromJSON(String jsonString, String type) {
		try {
			JSONObject json = new JSONObject(jsonString);
			this.fromJSONObj(json,null);
		} catch (JSONException e) {
			Log.e(TAG, "Exception parsing " + jsonString);
		}
	}

	
	@Override
	public void fromJSONObj(JSONObject jsonObj,String type) {
		try {

			if (jsonObj.has("logic")) {
				this.logic = jsonObj.getString("logic");
			}
			if (jsonObj.has("sectionID")) {
				this.sectionID = jsonObj.getLong("sectionID");
			}
			if (jsonObj.has("subtype")) {
				this.subtype = jsonObj.getString("subtype");
			}
			if (jsonObj.has("type")) {
				this.type = jsonObj.getString("type");
			}
			if (jsonObj.has("title")) {
				this.title = jsonObj.getString("title");
			}
			if (jsonObj.has("questions")) {
				this.loadQuestions(jsonObj.getJSONArray("questions"));
			}
			if (jsonObj.has("required")) {
				this.required = jsonObj.getBoolean("required");
			}
			
			// optBoolean and optInt fall back to false and 0, and optString gives "" for missing
			// anchors.
			this.random = jsonObj.optBoolean("random");
			this.preprocessor = jsonObj.optString("preprocessor");
			this.leftAnchor = jsonObj.optString("leftAnchor");
			this.rightAnchor = jsonObj.optString("rightAnchor");
			this.minAnswers = jsonObj.optInt("minAnswers", 0);
			this.exactMinAnswers = jsonObj.optBoolean("exactMinAnswers", false);

		} catch (JSONException jse) {
			Log.e(TAG, "Exception parsing " + jse.toString());
		}

	}


	public boolean isRequired() {
		return required;
	}

	public String getLogic() {
		return this.logic;
	}

	public long getSectionID() {
		return sectionID;
	}

	public void setSectionID(long sectionID) {
		this.sectionID = sectionID;
	}

	public String getSubtype() {
		return subtype;
	}

	public void setSubtype(String subtype) {
		this.subtype = subtype;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}



	public ArrayList<Question> getQuestions() {
		return questions;
	}

	public void setQuestions(ArrayList<Question> questions) {
		this.questions = questions;
	}

	public boolean hasLogic() {
		return this.logic != null && this.logic.length() > 0;
	}

	public void setRandom(boolean random) {
		this.random = random;
	}

	public boolean isRandom() {
		return random;
	}

	public void setPreprocessor(String preprocessor) {
		this.preprocessor = preprocessor;
	}

	public String getPreprocessor() {
		return preprocessor;
	}

	public void setRandomizedSection(Section randomizedSection) {
		this.randomizedSection = randomizedSection;
	}

	public Section getRandomizedSection() {
		return randomizedSection;
	}

	public Section getSectionToShow() {
		return (randomizedSection != null ? randomizedSection : this);
	}

	public void setRightAnchor(String rightAnchor) {
		this.rightAnchor = rightAnchor;
	}

	public String getRightAnchor() {
		return rightAnchor;
	}

	public void setLeftAnchor(String leftAnchor) {
		this.leftAnchor = leftAnchor;
	}

	public String getLeftAnchor() {
		return leftAnchor;
	}

	public void setLangRTL(boolean langRTL) {
		this.langRTL = langRTL;
	}

	/**
	 * Recomputed on each call and needs a current user with a default language. For the photo
	 * ethnography subtype, only the questions decide, whatever the user's language.
	 */
	public boolean isLangRTL() {
		this.langChecked = true;
		User user = WelneBex.UM.getCurrentUser();
		this.langRTL = false;
		// The constant is on the left, so a null subtype gives false instead of throwing.
		if (SECTION_SUBTYPE_ETHNOGRAPHY_PHOTO.equals(this.getSubtype())) {
			this.langRTL = this.isQuestionLangRtl();
		} else if (UserLanguage.isRTL(user.getDefaultLanguage().getLanguageId())) { // If
																					// list
																					// is
																					// non
																					// Right
																					// to
																					// left
																					// language
																					// we
																					// don't
																					// have
																					// to
																					// do
																					// anything.
			if (ArabicUtilities.hasArabicLetters(this.getTitle()) 
					|| this.isQuestionLangRtl()) {
							this.langRTL = true;
			}
		}
		return this.langRTL;
	}

	/**
	 * Computed once from isLangRTL and then reused until setTitle clears it.
	 */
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

	public String getDisplayQuestionText() {
		return this.getDisplayQuestionText(0);
	}

	/**
	 * Returns "" when the list is null or the index is past its end. A negative index still
	 * reaches get and throws.
	 */
	public String getDisplayQuestionText(int index) {
		return (this.getQuestions() != null && this.getQuestions().size() > index ? this
				.getQuestions().get(index).getDisplayQuestionText() : "");
	}

	public void setAnswerLangRTL(boolean answerLangRTL) {
		this.answerLangRTL = answerLangRTL;
	}

	public boolean isAnswerLangRTL() {
		return isAnswerLangRTL(0);
	}

	/**
	 * Computed from the indexed question's answers on each call and true as soon as one answer is
	 * right-to-left. An out-of-range index or a null list gives false.
	 */
	public boolean isAnswerLangRTL(int questionIndex) {
		boolean isAnswerRtl = false;
		if (this.getQuestions() != null && this.getQuestions().size() > questionIndex) {
			for (Answer answer : this.getQuestions().get(questionIndex).getAnswers()) {
				if (answer.isLangRTL()) {
					isAnswerRtl = true;
					break;
				}
			}
		}
		return isAnswerRtl;
	}

	/**
	 * An empty list gives false; a null list throws.
	 */
	public boolean isQuestionLangRtl() {
		boolean questionIsRtl = false;
		for (Question q : this.getQuestions()) {
			if (q.isLangRTL()) {
				questionIsRtl = true;
				break;
			}
		}
		return questionIsRtl;
	}

	public void setMinAnswers(int minAnswers) {
		this.minAnswers = minAnswers;
	}

	public int getMinAnswers() {
		return minAnswers;
	}

	public void setExactMinAnswers(boolean exactMinAnswers) {
		this.exactMinAnswers = exactMinAnswers;
	}

	public boolean isExactMinAnswers() {
		return exactMinAnswers;
	}

	

}
