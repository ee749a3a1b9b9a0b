/*
 * Shows one diary note and its comments, and lets the user post a new comment on it. The note
 * comes from the JSON extra that Diary passes, and the topic id from the id extra. Comments are
 * fetched with GetDiaryComments in onCreate and on refresh. Both the fetch and
 * SubmitNewDiaryComment report through asyncTaskCompleted with a full comment list, which replaces
 * the adapter. Each task field is cleared when its own task reports back, and a pending submit
 * blocks further send and clear clicks.
 */
package net.welnebex.android.ui.diary;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.markupartist.android.widget.ActionBar;

import java.util.List;

import kankan.wheel.R;

import net.welnebex.android.WelneBex;
import net.welnebex.android.model.DiaryComment;
import net.welnebex.android.model.DiaryItem;
import net.welnebex.android.service.GetDiaryComments;
import net.welnebex.android.service.SubmitNewDiaryComment;
import net.welnebex.android.service.WelneBexAsyncTask;
import net.welnebex.android.ui.ListViewBaseAdapter;
import net.welnebex.android.ui.WelneBexActivity;

public class DiaryComments extends WelneBexActivity implements
WelneBexAsyncTask.IWelneBexAsyncTaskListener<List<DiaryComment>> {

	private ListView lstDiaryComments;
	private int topicId;
	private EditText commentEdit;
	private View ucAddComment;
		
	private DiaryItem diaryItem;
	
	
	public static final String EXTRA_DIARY_ID = "EXTRA_DIARY_ID";
	public static final String EXTRA_DIARY_JSON = "EXTRA_DIARY_JSON";
	
	private SubmitNewDiaryComment submitCommentTask = null;
	private GetDiaryComments getDiaryCommentsTask = null;
	
	
	/* (non-Javadoc)
	 * @see net.welnebex.android.ui.WelneBexActivity#onCreate(android.os.Bundle)
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		this.setContentView(R.layout.diary_comments);
		
		// A missing id extra gives 0, which is then sent as the topic both for fetching and for
		// submitting comments.
		this.topicId = this.getIntent().getIntExtra(EXTRA_DIARY_ID, 0);
		String diaryItemJson = this.getIntent().getStringExtra(EXTRA_DIARY_JSON);
		
		this.diaryItem = new DiaryItem();
		// The item is rebuilt from the text made by DiaryItem.toJSON in Diary's click handler. The
		// topic id is read from its own extra above, not from this item.
		this.diaryItem.fromJSON(diaryItemJson, "");
		
		ActionBar actionBar = (ActionBar) findViewById(R.id.actionbar);
		
		/*Populate the actionbar*/
		setHomeAction(actionBar);
		addRefreshButton(actionBar);
		actionBar.setTitle(R.string.diary_comments);
		
		this.lstDiaryComments = (ListView)findViewById(R.id.lstDiaryComments);
		
		this.ucAddComment = findViewById(R.id.commentNewLinLay);
		this.commentEdit = (EditText)findViewById(R.id.commentEdit);
		
		Bitmap bmp = BitmapFactory.decodeResource(this.getResources(), R.drawable.rss_item_bg_odd);
        BitmapDrawable bitmapDrawable = new BitmapDrawable(this.getResources(), bmp);
        // The note background repeats the bitmap horizontally and mirrors it vertically.
        bitmapDrawable.setTileModeXY(Shader.TileMode.REPEAT,Shader.TileMode.MIRROR);
        
		TextView txtDiaryNote = (TextView)this.findViewById(R.id.txtDiaryNote);
		txtDiaryNote.setText(this.diaryItem.getText());
		txtDiaryNote.setBackgroundDrawable(bitmapDrawable);
		
		this.refresh();
	}
	
	@Override
	protected void refresh() {
		// There is no running-task check here: each call starts a new fetch and overwrites the
		// field.
		this.getDiaryCommentsTask = new GetDiaryComments(this,this);
		this.getDiaryCommentsTask.setIsActive(true);
		this.getDiaryCommentsTask.execute(WelneBex.UM.getCurrentUser(),this.topicId);
	}
	
	/**
	 * Toggles the new-comment panel. Its public (View) signature is the form Android's layout
	 * onClick attribute calls.
	 */
	public void onAddCommentClicked(View target) {
		if (ucAddComment.getVisibility() == View.GONE) {
			ucAddComment.setVisibility(View.VISIBLE);
		} else {
			ucAddComment.setVisibility(View.GONE);
		}
	}
	
	public void onClickedComment(View target) {
		// While a submit is pending, every click here does nothing, including clear and hiding the
		// keyboard.
		if (submitCommentTask == null) {
			if (target.getId() == R.id.commentSend) {
				// The text is trimmed, so a comment of only spaces is rejected below, and the
				// trimmed form is what gets sent.
				String comment = commentEdit.getText().toString().trim();
	
				if ("".equals(comment)) {
					Toast.makeText(this, R.string.validation_enter_comment, Toast.LENGTH_SHORT).show();
					// Returning here skips the keyboard hiding below, leaving the keyboard open.
					return;
				} 
		
				submitCommentTask = new SubmitNewDiaryComment(this, this);
				submitCommentTask.setIsActive(true);
				submitCommentTask.execute(WelneBex.UM.getCurrentUser() , this.topicId, comment);
			} else if (target.getId() == R.id.commentClear) {
				commentEdit.setText("");
				ucAddComment.setVisibility(View.GONE);
			}
			
			// Reached after a send has started, after clear, or for any other clicked view, and
			// the keyboard is hidden in each case.
			InputMethodManager imm = (InputMethodManager)getSystemService(
				      Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(commentEdit.getWindowToken(), 0);
		}
	}
	
	@Override
	public void asyncTaskCompleted(Object sender, List<DiaryComment> result,
			boolean hadError) {
		// A result from a fetch that a later refresh replaced is not shown.
		if (!hadError && (sender.equals(this.submitCommentTask) || sender.equals(this.getDiaryCommentsTask))){
			DiaryCommentListAdapter adpt = new DiaryCommentListAdapter(this,result);
			this.lstDiaryComments.setAdapter(adpt);
			
			// Only a successful submit clears the typed text and hides the panel. After an error
			// the text stays for another try.
			if (sender.equals(this.submitCommentTask)) {
				commentEdit.setText("");
				ucAddComment.setVisibility(View.GONE);
			}
		}
		
		// Only the finished task's field is cleared, so a new submit is allowed again only once
		// the pending one has finished.
		if (sender.equals(this.submitCommentTask)) this.submitCommentTask = null;
		if (sender.equals(this.getDiaryCommentsTask)) this.getDiaryCommentsTask = null;
	}
	


	public class DiaryCommentListAdapter extends ListViewBaseAdapter<DiaryComment>{
	
		public DiaryCommentListAdapter(Context context, List<DiaryComment> items) {
			super(context);
			this.setItems(items);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewGroup listItemView;
			
			if (convertView == null) {
				listItemView = (ViewGroup)inflater.inflate(R.layout.diary_list_item, parent, false);
			}
			else {
				listItemView = (ViewGroup)convertView;
			}
			
			// Same id-in-tag check as Diary's adapter: a recycled row already showing this
			// comment's id is returned as is.
			if (listItemView.getTag() != null &&
				listItemView.getTag().equals(this.getItem(position).getId())) {
				return listItemView;
			}
			else {
				listItemView.setTag(this.getItem(position).getId());
				TextView txtNote = (TextView)listItemView.findViewById(R.id.txtNote);
				// Comment rows reuse the diary row layout, so the view named for a comment count
				// holds the author line here.
				TextView txtAuthor = (TextView)listItemView.findViewById(R.id.txtCommentCount);
				TextView txtPostedOn = (TextView)listItemView.findViewById(R.id.txtPostedOn);
				ImageView imgArrow = (ImageView)listItemView.findViewById(R.id.imgArrow);
				
				// The diary row's arrow is hidden because no item click listener is set on this
				// list.
				imgArrow.setVisibility(View.GONE);
				
				txtNote.setText(this.getItem(position).getText());
				txtAuthor.setText("By: " + this.getItem(position).getSourceName());
				txtPostedOn.setText(this.getItem(position).getFormatedCreationDate());
			}
			
			return listItemView;
		}
		
	}
}
