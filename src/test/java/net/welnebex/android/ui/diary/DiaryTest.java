/*
 * Runs the diary screens against the stub server: the list of notes, adding a note, and reading
 * and posting comments on a note. rows() builds each row through the screen's own adapter and
 * joins the two text fields with " | ", so rows are read whether or not they are on screen.
 * openDiary() signs in and idles until the notes are loaded. openCommentsOfBakeryNote() clicks the
 * second note and replays the started intent to build DiaryComments. The tests then check what the
 * lists show and what the screens do after their action-bar buttons are pressed.
 */
package net.welnebex.android.ui.diary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import kankan.wheel.R;

import net.welnebex.android.AppTestBase;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

/**
 * The diary against the stub server: the panelist's notes listed, a note added, and a note's
 * comments read and written.
 */
public class DiaryTest extends AppTestBase {

	/** What each row of a list shows, as the screen's own adapter binds it. */
	private static List<String> rows(ListView list) {
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// A null convertView makes the adapter build a fresh row for every position. Comment
			// rows reuse the same two ids, showing the comment and its "By:" line.
			View row = list.getAdapter().getView(i, null, list);
			rows.add(((TextView) row.findViewById(R.id.txtNote)).getText() + " | "
					+ ((TextView) row.findViewById(R.id.txtCommentCount)).getText());
		}
		return rows;
	}

	/**
	 * The clickable item of the action-bar action at that index.
	 */
	private static View action(Activity activity, int index) {
		return ((android.view.ViewGroup) activity.findViewById(R.id.actionbar_actions)).getChildAt(index)
				.findViewById(R.id.actionbar_item);
	}

	private Diary openDiary() throws Exception {
		signInPanelist();
		Diary diary = Robolectric.buildActivity(Diary.class).setup().get();
		idle();
		return diary;
	}

	private DiaryComments openCommentsOfBakeryNote() throws Exception {
		Diary diary = openDiary();
		ListView list = diary.findViewById(R.id.lstDiaryItems);
		// Position 1 is the second row, the note with two comments.
		list.performItemClick(null, 1, 1);
		Intent toComments = shadowOf(diary).getNextStartedActivity();
		DiaryComments comments = Robolectric.buildActivity(DiaryComments.class, toComments).setup().get();
		idle();
		return comments;
	}

	@Test
	public void aNoteAddedIsListedWithoutFetchingAgain() throws Exception {
		Diary diary = openDiary();
		ListView list = diary.findViewById(R.id.lstDiaryItems);
		// The note with no comments is listed first.
		assertEquals(List.of("The new aisle is hard to find. | 0 comments",
				"The bakery had fresh bread at 9 am. | 2 comments"), rows(list));

		action(diary, 0).performClick();
		IntentForResult toAdd = shadowOf(diary).getNextStartedActivityForResult();
		assertEquals(AddDiaryItem.class.getName(), toAdd.intent.getComponent().getClassName());
		AddDiaryItem add = Robolectric.buildActivity(AddDiaryItem.class, toAdd.intent).setup().get();
		EditText note = add.findViewById(R.id.txtNote);
		View done = action(add, 0);
		// Done is enabled only while the note has text, and clearing the text disables it again.
		assertFalse(done.isEnabled());
		note.setText("Queue at the till was short.");
		assertTrue(done.isEnabled());
		note.setText("");
		assertFalse(done.isEnabled());
		note.setText("Queue at the till was short.");
		done.performClick();
		idle();
		assertTrue(add.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(add).getResultCode());

		// The server is gone: the list can only come from the reply AddDiaryItem kept.
		server.stop();
		shadowOf(diary).receiveResult(toAdd.intent, Activity.RESULT_OK, null);
		idle();
		List<String> shown = rows(list);
		assertEquals(3, shown.size());
		// The list grows from 2 to 3 rows, with the new note at the top and no comments.
		assertEquals("Queue at the till was short. | 0 comments", shown.get(0));
	}

	@Test
	public void aCommentPostedReplacesTheListAndClosesTheBox() throws Exception {
		DiaryComments screen = openCommentsOfBakeryNote();
		assertEquals("The bakery had fresh bread at 9 am.", ((TextView) screen.findViewById(R.id.txtDiaryNote)).getText().toString());
		ListView list = screen.findViewById(R.id.lstDiaryComments);
		assertEquals(List.of("Thanks, we'll tell the bakers! | By: Panel team",
				"Was the rye bread there too? | By: Lee Second"), rows(list));

		View box = screen.findViewById(R.id.commentNewLinLay);
		EditText edit = screen.findViewById(R.id.commentEdit);
		screen.findViewById(R.id.btn_add_comment).performClick();
		assertEquals(View.VISIBLE, box.getVisibility());
		// The posted comment is trimmed of surrounding spaces, added as the last row, and credited
		// to the signed-in panelist.
		edit.setText("  Yes, rye too.  ");
		screen.findViewById(R.id.commentSend).performClick();
		idle();
		List<String> shown = rows(list);
		assertEquals(3, shown.size());
		assertEquals("Yes, rye too. | By: Dana Panelist", shown.get(2));
		// A fresh post shows the relative time "Few seconds ago".
		assertEquals("Few seconds ago", ((TextView) list.getAdapter().getView(2, null, list).findViewById(R.id.txtPostedOn)).getText().toString());
		// A successful send hides the input box and empties the field.
		assertEquals(View.GONE, box.getVisibility());
		assertEquals("", edit.getText().toString());

		screen.findViewById(R.id.btn_add_comment).performClick();
		edit.setText("draft");
		// Clear empties the draft and hides the box without posting anything.
		screen.findViewById(R.id.commentClear).performClick();
		assertEquals("", edit.getText().toString());
		assertEquals(View.GONE, box.getVisibility());
	}

	@Test
	public void aBlankCommentIsRefusedWithItsMessage() throws Exception {
		DiaryComments screen = openCommentsOfBakeryNote();
		screen.findViewById(R.id.btn_add_comment).performClick();
		((EditText) screen.findViewById(R.id.commentEdit)).setText("   ");
		screen.findViewById(R.id.commentSend).performClick();
		idle();
		assertEquals(screen.getString(R.string.validation_enter_comment), ShadowToast.getTextOfLatestToast());
		// The list keeps its two comments, and the box stays open so the comment can be corrected.
		assertEquals(2, ((ListView) screen.findViewById(R.id.lstDiaryComments)).getAdapter().getCount());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.commentNewLinLay).getVisibility());
	}
}
