package net.welnebex.android.model;

import android.util.Log;

import java.io.Serializable;

import net.welnebex.android.ImageCacheGeneral;
import net.welnebex.android.WelneBex;
import net.welnebex.android.controller.JSONenabled;
import net.welnebex.arabic.ArabicUtilities;

import org.json.JSONException;
import org.json.JSONObject;

public class Answer implements JSONenabled, Serializable {
	private static final long serialVersionUID = -1484006775873183583L;
	public static String TAG = "Answer";
	protected long id;
	protected String text;
	protected String title;
	protected String displayText = null;
	protected String displayTitle = null;
	private String url;
	
	//Fields for Arabic handling
	private boolean langRTL = false;
	/**
	 * Unlike this flag, setLangRTL leaves langChecked alone. So the first isLangRTL call still
	 * overwrites any value set there.
	 */
	private boolean langChecked = false;	// set once langRTL has been determined

	public Answer() {

	}

	public String getTitle() {
		return title;
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getText() {
		return text;
	}
	
	public String toString(){
		return getDisplayText();
	}
	
	/**
	 * Resetting both caches makes getDisplayText and isLangRTL recompute from the new text.
	 * Without it they would keep returning the old shaped text.
	 */
	public void setText(String text) {
		this.text = text;
		displayText = null;
		langChecked = false;

	}
	
	public String toJSON(){
		return this.toJSONObj().toString();
	}
	public void setUrl(String url) {
		this.url = url;
	}

	public String getUrl() {
		return this.url;
	}
	
	/**
	 * A JSONException is swallowed. The object is returned with whatever keys were already put.
	 */
	public JSONObject toJSONObj()
	{
		JSONObject answer = new JSONObject();
		try {
			answer.put("id", this.id);
			answer.put("text", this.text);
			answer.put("title", this.title);
			answer.put("url", this.url);
		} catch (JSONException e) {
			
		}
		return answer;
	}
	
	public void fromJSON(String jsonString,String type)
	{
		try {
			JSONObject json = new JSONObject(jsonString);
			fromJSONObj(json,null);
		} catch (JSONException e) {
			Log.e(TAG,"Exception parsing " + jsonString);
		}
	}

	public void fromJSONObj(JSONObject nextAnswer,String type) {
		try {
			if(nextAnswer.has("id"))
				this.id = nextAnswer.getLong("id");
			// "topcStarterVw" is read before "text", so "text" wins when both are present.
			if(nextAnswer.has("topcStarterVw"))
				this.text = nextAnswer.getString("topcStarterVw");
			if(nextAnswer.has("text"))
				this.text = nextAnswer.getString("text");
			// Start downloading the image the url points to.
			this.url = nextAnswer.optString("url", "");
			if (! "".equals(url)){
				
				// The stored url is appended to a fixed host prefix, so it holds a path rather
				// than a full address.
				ImageCacheGeneral.getInstance(WelneBex.getContext()).startDownload("http://panel.example" + this.url, null);	
			}		
		} catch (JSONException jse) {
			Log.e(TAG,"Exception loading answer: " + jse.toString());
		}
	}
	
	/**
	 * @brief set the "isRTL flag".
	 * 
	 * @param langRTL
	 */
	public void setLangRTL(boolean langRTL){

		this.langRTL = langRTL;
	}
	
	/**
	 * @brief Default initial value is always false (Left To Right).
	 * If the user's default language is a Right To Left language and the
	 * Answer text contains Arabic letters, the flag is set to true.
	 * 
	 * Flag based on Answer and User and cached
	 * 
	 * @return
	 */
	public boolean isLangRTL(){
		
		if(this.langChecked)
		{
			return this.langRTL;	// flag is already properly set.
		}
		
		// The flag is marked checked before the lookup. The result stays cached until setText
		// clears it.
		this.langChecked = true;
		User user = WelneBex.UM.getCurrentUser();
		this.langRTL = false;
		if(UserLanguage.isRTL(user.getDefaultLanguage().getLanguageId()))
		{
			if (ArabicUtilities.hasArabicLetters(this.getText()))
			{
				this.langRTL = true;
			}
		}
		
		return this.langRTL;
	}
	
	/**
	 * @brief Get text for display (RTL and handling of Arabic)
	 * @return
	 */
	public String getDisplayText(){
		
		// A null displayText means it has not been computed yet. The RTL check runs only on that
		// first call.
		if (displayText == null) {
			if (isLangRTL()) {
				displayText = ArabicUtilities.reshape(getText());
			} else {
				displayText = getText();
			}
		}
		return this.displayText;
	}
	
}
