/*
 * Holds one diary entry together with its comments and maps it to and from JSON using the KEY_
 * constants. fromJsonArray calls fromJSONObj for each element. fromJSONObj requires id and author,
 * fills the other scalar fields with defaults when they are absent, and parses a nested comments
 * array through DiaryComment.fromJsonArray. toJSON writes the scalar fields but not the comment
 * list.
 */
package net.welnebex.android.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import net.welnebex.android.controller.JSONenabled;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DiaryItem implements JSONenabled, Serializable {

	private static final String KEY_id = "id";
	private static final String KEY_text = "text";
	private static final String KEY_title = "title";
	private static final String KEY_author = "author";
	private static final String KEY_creationDate = "creationDate";
	private static final String KEY_commentCount = "commentCount";
	private static final String KEY_timePosted = "timePosted";
	private static final String KEY_comments = "comments";
	private String title;
	private String text;
	private String author;
	/**
	 * Kept as the raw string from the payload, with no date parsing.
	 */
	private String creationDate;
	private int id;
	private int commentCount;
	private String timePosted;
	private List<DiaryComment> comments;

	/**
	 * Starting with an empty list lets getComments return a usable list even when the payload has
	 * no comments.
	 */
	public DiaryItem() {
		comments = new ArrayList<DiaryComment>();
	}

	public void setId(int id) {
		this.id = id;
	}

	public int getId() {
		return id;
	}

	public void setAuthor(String author) {
		this.author = author;
	}

	public String getAuthor() {
		return author;
	}

	public void setCreationDate(String creationDate) {
		this.creationDate = creationDate;
	}

	public String getCreationDate() {
		return creationDate;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getTitle() {
		return title;
	}

	public void setText(String text) {
		this.text = text;
	}

	public String getText() {
		return text;
	}

	public void setTimePosted(String timePosted) {
		this.timePosted = timePosted;
	}

	public String getTimePosted() {
		return timePosted;
	}

	public void setCommentCount(int commentCount) {
		this.commentCount = commentCount;
	}

	public int getCommentCount() {
		return commentCount;
	}

	public void setComments(List<DiaryComment> comments) {
		// Stores the given reference as is, so later changes to the caller's list show through
		// getComments.
		this.comments = comments;
	}

	public List<DiaryComment> getComments() {
		return comments;
	}

	public String toJSON() {
		JSONObject jsonObj = new JSONObject();
		try {
			jsonObj.put(KEY_id, this.getId());
			jsonObj.put(KEY_author, this.getAuthor());
			jsonObj.put(KEY_title, this.getTitle());
			jsonObj.put(KEY_text, this.getText());
			jsonObj.put(KEY_commentCount, this.getCommentCount());
			// An empty creationDate or timePosted is written as an empty string, which fromJSONObj
			// reads back unchanged.
			jsonObj.put(KEY_creationDate, this.getCreationDate());
			jsonObj.put(KEY_timePosted, this.getTimePosted());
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
			// id and author are read with throwing getters. If either is missing, the catch skips
			// every field after it, leaving those fields at their previous values.
			this.setId(jsonObj.getInt(KEY_id));
			this.setAuthor(jsonObj.getString(KEY_author));
			this.setTitle(jsonObj.optString(KEY_title,""));
			this.setText(jsonObj.optString(KEY_text,""));
			// A missing count becomes 0 here rather than being derived from the size of the
			// comments array.
			this.setCommentCount(jsonObj.optInt(KEY_commentCount,0));
			this.setTimePosted(jsonObj.optString(KEY_timePosted,""));
			this.setCreationDate(jsonObj.optString(KEY_creationDate,""));
			// Comments are optional in the payload.
			JSONArray jsonComents = jsonObj.optJSONArray(KEY_comments);
			// When the array is absent, the current list is kept as it is, which for a fresh item
			// is the empty list from the constructor.
			if(jsonComents != null)
				this.setComments(DiaryComment.fromJsonArray(jsonComents));
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public static List<DiaryItem> fromJsonArray(JSONArray jsonDiaryItems) {
		List<DiaryItem> diaryItems = new ArrayList<DiaryItem>();
		// Elements that are not objects are skipped. An item whose fields fail partway is still
		// added with whatever was read.
		for (int i = 0; i < jsonDiaryItems.length(); i++) {
			try {
				JSONObject jsonDiaryItem = jsonDiaryItems.getJSONObject(i);
				DiaryItem diaryItem = new DiaryItem();
				diaryItem.fromJSONObj(jsonDiaryItem, "");
				diaryItems.add(diaryItem);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return diaryItems;
	}

}
