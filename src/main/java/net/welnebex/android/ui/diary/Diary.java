/*
 * Shows the current user's diary notes in a list and opens DiaryComments for a tapped note. The
 * list is fetched with GetDiaryItems on start and on refresh. The fetched list is kept in the
 * static diaryItems, which AddDiaryItem overwrites after a successful submit. When that screen
 * returns RESULT_OK, onActivityResult rebuilds the adapter from the static list instead of
 * fetching again. getDiaryItemsTask is non-null only while a fetch runs, which keeps at most one
 * fetch going.
 */
package net.welnebex.android.ui.diary;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.markupartist.android.widget.ActionBar;

import java.util.ArrayList;
import java.util.List;

import kankan.wheel.R;

import net.welnebex.android.WelneBex;
import net.welnebex.android.model.DiaryItem;
import net.welnebex.android.model.User;
import net.welnebex.android.service.GetDiaryItems;
import net.welnebex.android.service.WelneBexAsyncTask;
import net.welnebex.android.ui.ListViewBaseAdapter;
import net.welnebex.android.ui.WelneBexAction;
import net.welnebex.android.ui.WelneBexActivity;

public class Diary extends WelneBexActivity implements
	WelneBexAsyncTask.IWelneBexAsyncTaskListener<List<DiaryItem>>, AdapterView.OnItemClickListener{

	/**
	 * Request code that AddDiary passes to startActivityForResult and that onActivityResult
	 * matches.
	 */
	private static final int ACTION_ADD_DIARY = 1;
	
	private ListView lstDiaryItems;
	private GetDiaryItems getDiaryItemsTask = null;
	
	/*Model Data*/
	public static List<DiaryItem> diaryItems = new ArrayList<DiaryItem>();
	
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.diary);
		ActionBar actionBar = (ActionBar) findViewById(R.id.actionbar);
		setHomeAction(actionBar);
		
		actionBar.addAction(new AddDiary(this));
		addRefreshButton(actionBar);
		
		actionBar.setTitle(R.string.diary);
		
		this.lstDiaryItems = (ListView)findViewById(R.id.lstDiaryItems);
		this.lstDiaryItems.setOnItemClickListener(this);
		
		refresh();
	}
	
	@Override
	protected void refresh() {
		// A refresh while a fetch is still running is ignored rather than starting a second task.
		if (getDiaryItemsTask == null) {
			User user = WelneBex.UM.getCurrentUser();
			getDiaryItemsTask = new GetDiaryItems(this,this);
			getDiaryItemsTask.setIsActive(true);
			getDiaryItemsTask.execute(user);
		}
	}

	@Override
	public void onItemClick(AdapterView<?> lstView, View view, int position, long id) {
		/*When the user clicks a Diary - Open up the Activity for it*/
		DiaryListAdapter adpt = (DiaryListAdapter)this.lstDiaryItems.getAdapter();
		DiaryItem clickedItem = adpt.getItem(position);
		
		Intent intent = new Intent(this,DiaryComments.class);
		// Both the id and the whole item as JSON are passed, so DiaryComments can show the note
		// text without fetching it.
		intent.putExtra(DiaryComments.EXTRA_DIARY_ID, clickedItem.getId());
		intent.putExtra(DiaryComments.EXTRA_DIARY_JSON, clickedItem.toJSON());
		this.startActivity(intent);
	}
	
	@Override
	public void asyncTaskCompleted(Object sender, List<DiaryItem> result,
			boolean hadError) {
		// Results from any task other than the current fetch are ignored. On error the list keeps
		// its old adapter. The field is cleared either way, so the next refresh can start.
		if (sender == getDiaryItemsTask){
			if (!hadError) {
				ListAdapter adpt = new DiaryListAdapter(this,result);
				this.lstDiaryItems.setAdapter(adpt);
				diaryItems = result;
			}
			getDiaryItemsTask=null;
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any other result code, such as RESULT_CANCELED when the user backs out of AddDiaryItem,
		// leaves the list as it is.
		if	(resultCode == RESULT_OK) {
			switch (requestCode){
				case  ACTION_ADD_DIARY :
					ListAdapter adpt = new DiaryListAdapter(this,diaryItems);
					this.lstDiaryItems.setAdapter(adpt);
					break;
			}
		}
		
		super.onActivityResult(requestCode, resultCode, data);
	}
	

	public class AddDiary extends WelneBexAction {
		public AddDiary(Object tag) {
			super(tag, R.drawable.add_icon);
		}
		
		@Override
		public void performAction(View view) {
			Intent intent = new Intent(Diary.this,AddDiaryItem.class);
			Diary.this.startActivityForResult(intent, ACTION_ADD_DIARY);
		}
	}
	
	
	public class DiaryListAdapter extends ListViewBaseAdapter<DiaryItem>{
	
		public DiaryListAdapter(Context context, List<DiaryItem> items) {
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
			
			// Each row's tag holds the id of the item it last showed, and a recycled row whose tag
			// equals the id at this position is returned without rebinding. For example, a row
			// tagged with id 7 that is reused for the item with id 7 keeps its texts. One reused
			// for id 9 is retagged and filled again.
			if (listItemView.getTag() != null &&
				listItemView.getTag().equals(getItem(position).getId())) {
				return listItemView;
			}
			else {
				listItemView.setTag(getItem(position).getId());
				TextView txtNote = (TextView)listItemView.findViewById(R.id.txtNote);
				TextView txtPostedOn = (TextView)listItemView.findViewById(R.id.txtPostedOn);
				TextView txtCommentCount = (TextView)listItemView.findViewById(R.id.txtCommentCount);
			
				txtNote.setText(getItem(position).getText());
				// The count is formatted with %d, so a count of 3 reads "3 comments".
				txtCommentCount.setText(String.format("%d comments", getItem(position).getCommentCount()));
				txtPostedOn.setText(getItem(position).getTimePosted());
			}
			
			return listItemView;
		}
		
	}
}
