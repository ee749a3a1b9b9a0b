/*
 * Holds one comment on a diary entry and converts it to and from JSON under the KEY_ constants.
 * fromJsonArray builds a list by calling fromJSONObj on each element. fromJSONObj hands the date
 * string to setCreationDate(String), which parses it with DATE_FROMAT, the same pattern toJSON
 * writes with. getFormatedCreationDate turns the stored date into a relative age for display.
 */
package net.welnebex.android.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import net.welnebex.android.controller.JSONenabled;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DiaryComment implements JSONenabled, Serializable {
	
	private static final String KEY_id = "id";
	private static final String KEY_text = "text";
	private static final String KEY_sourceID = "sourceID";
	private static final String KEY_sourceName = "sourceName";
	/**
	 * Both the wire format for creationDate and the parse pattern in setCreationDate(String).
	 */
	private static final String DATE_FROMAT = "yyyy-MM-dd HH:mm:ss.S";
	private static final String DISPLAY_DATE_FROMAT = "yyyy-MM-dd";
	private static final String KEY_creationDate = "creationDate";
		
	private int id;
	private String text;
	private int sourceID;
	private String sourceName;
	/**
	 * Stays null until a date is set or parsed, and getFormatedCreationDate returns an empty
	 * string in that case.
	 */
	private DateTime creationDate;
	
	
    
	public void setId(int id){
		this.id = id;
	}
	
	public int getId(){
		return id;
	}
	public void setSourceID(int sourceID){
		this.sourceID = sourceID;
	}
	public int getSourceID(){
		return sourceID;
	}
    public void setCreationDate(DateTime creationDate){
    	this.creationDate = creationDate;
    }
    public void setCreationDate(String dateString){
    	// A string that does not match DATE_FROMAT is ignored, so creationDate keeps whatever
    	// value it had before.
    	try{
    		org.joda.time.format.DateTimeFormatter dateFormatter = DateTimeFormat.forPattern(DATE_FROMAT);
			DateTime date = dateFormatter.parseDateTime(dateString);
			setCreationDate(date);    		
    	}
    	catch(Exception ex){
    		
    	}
    }
    public DateTime getCreationDate(){
    	return creationDate;
    }
    public String getFormatedCreationDate(){
    	DateTimeFormatter dateFormatter = DateTimeFormat.mediumDate();
    	DateTime now = new DateTime();
    	String text = "";
    	if(creationDate != null){
    		// The age is in whole seconds. A date in the future gives a negative value and so
    		// reads as "Few seconds ago".
    		long diff = (now.getMillis() - creationDate.getMillis())/1000;
    		// Ages below twenty minutes yield the same text from both of the first two branches.
    		if(diff < 60) text = "Few seconds ago";
    		else if(diff < (60 * 20)) text = "Few seconds ago";
    		else if(diff < (60 * 60)){
    			// Example: 1500 seconds is 25 minutes, giving "25 minutes ago".
    			long mins = diff/60;
    			text = String.format("%d minutes ago", mins);
    		}
    		else if(diff < (60*60*24)){
    			// Example: 5400 seconds gives 5400/3600 = 1, so "1 hours ago".
    			long hrs = diff / 3600;
    			text = String.format("%d hours ago", hrs);
    		}
    		else text = dateFormatter.print(creationDate.getMillis());
    		
    	}
    	return text;
    }
    public void setText(String text){
    	this.text = text;
    }
    public String getText(){
    	return text;
    }
    public void setSourceName(String sourceName){
    	this.sourceName = sourceName;
    }
    public String getSourceName(){
    	return sourceName;
    }


	public String toJSON() {
		JSONObject jsonObj = new JSONObject();
		try {
			jsonObj.put(KEY_id, this.getId());
			jsonObj.put(KEY_sourceID, this.getSourceID());
			jsonObj.put(KEY_sourceName, this.getSourceName());
			// Written in DATE_FROMAT, the pattern setCreationDate(String) parses.
			jsonObj.put(KEY_creationDate, creationDate == null ? null : creationDate.toString(DATE_FROMAT));
			jsonObj.put(KEY_text, this.getText());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return jsonObj.toString();
	}

	public void fromJSON(String jsonString, String type) {
		try {
			JSONObject jsonObj = new JSONObject(jsonString);
			this.fromJSONObj(jsonObj, "");
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public void fromJSONObj(JSONObject jsonObj, String type) {
		try {
			// getInt and getString throw when a key is missing. The catch then stops at that
			// field, so fields read before it stay set and later ones keep their previous values.
			this.setId(jsonObj.getInt(KEY_id));
			this.setText(jsonObj.getString(KEY_text));
			this.setSourceID(jsonObj.getInt(KEY_sourceID));
			this.setSourceName(jsonObj.getString(KEY_sourceName));
			this.setCreationDate(jsonObj.getString(KEY_creationDate));
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public static List<DiaryComment> fromJsonArray(JSONArray jsonComments) {
		List<DiaryComment> comments = new ArrayList<DiaryComment>();
		// An element that is not an object is skipped. A comment whose own fields fail partway is
		// still added, because fromJSONObj catches its own errors.
		for (int i = 0; i < jsonComments.length(); i++) {
			try {
				JSONObject comment = jsonComments.getJSONObject(i);
				DiaryComment newComment = new DiaryComment();
				newComment.fromJSONObj(comment, "");
				comments.add(newComment);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return comments;
	}
}
