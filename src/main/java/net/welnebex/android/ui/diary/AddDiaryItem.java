/*
 * Lets the user write a diary note and submit it with SubmitNewDiary, through a Done action in the
 * action bar that is enabled only while the note box is non-empty. On a successful submit the
 * returned list replaces the shared Diary.diaryItems, and the activity ends with RESULT_OK, which
 * Diary uses to rebuild its list from that shared list. updateTask is set when Done starts a
 * submit and cleared when its result arrives.
 */
package net.welnebex.android.ui.diary;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;

import com.markupartist.android.widget.ActionBar;

import java.util.List;

import kankan.wheel.R;

import net.welnebex.android.WelneBex;
import net.welnebex.android.model.DiaryItem;
import net.welnebex.android.service.SubmitNewDiary;
import net.welnebex.android.service.WelneBexAsyncTask;
import net.welnebex.android.ui.WelneBexAction;
import net.welnebex.android.ui.WelneBexActivity;

public class AddDiaryItem extends WelneBexActivity implements
	WelneBexAsyncTask.IWelneBexAsyncTaskListener<List<DiaryItem>> {
	
	private EditText txtNote;
	private SubmitNewDiary updateTask;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.add_diary_item);
		ActionBar actionBar = (ActionBar) findViewById(R.id.actionbar);
		setHomeAction(actionBar);
		this.txtNote = (EditText)findViewById(R.id.txtNote);
		
		// Done starts disabled because the note is empty when the screen opens. doneIndx is kept
		// so the watcher below can toggle the same action.
		final int doneIndx = actionBar.addAction(new DoneAction(this));
		actionBar.enableActionAt(doneIndx, false);
		actionBar.setTitle(R.string.my_notes);
		
		/*Handles the note textbox - enables the Done button only while it has text*/
		TextWatcher txtWatcher = new TextWatcher() {
		    public void afterTextChanged(Editable s) {}
		    public void beforeTextChanged(CharSequence s, 
		    		int start, int count, int after) {}
		    public void onTextChanged(CharSequence s, 
		    		int start, int before, int count) {
				        // The untrimmed text is tested, so a note of only spaces still enables
				        // Done.
				        boolean hasText = 
				        	!"".equals(AddDiaryItem.this.txtNote.getText().toString());
				        
		                actionBar.enableActionAt(doneIndx, hasText);
		    };
		};
		txtNote.addTextChangedListener(txtWatcher);
	}
	
	@Override
	public void asyncTaskCompleted(Object sender, List<DiaryItem> result,
			boolean hadError) {
		// The field is cleared before the error check, so after a failure the screen stays open
		// and Done can submit again.
		updateTask = null;
		if (!hadError) {
			Diary.diaryItems = result;
			setResult(RESULT_OK);
			finish();
		}
	}

	public class DoneAction extends WelneBexAction {

		public DoneAction(Object tag) {
			super(tag, R.drawable.sel_btn_done);
		}
		
		@Override
		public void performAction(View view) {
			// A submit still running is not started again.
			if (updateTask != null) return;
			updateTask = new SubmitNewDiary(AddDiaryItem.this, AddDiaryItem.this);
			
			updateTask.setIsActive(true);
			updateTask.execute(
					WelneBex.UM.getCurrentUser(), 
					AddDiaryItem.this.txtNote.getText().toString()
			);
		}
	}
	
}
