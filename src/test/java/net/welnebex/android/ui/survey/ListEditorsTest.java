/*
 * Tests the list-backed editors with 20 rows, more than the list shows at once, to check that
 * answers survive row recycling. The test builds section JSON with 20 answers and 20 grid
 * questions. host() lays out an editor's view on a bare activity, and field() scrolls to a row and
 * returns its visible number field. Each editor is then saved into its Section, and the resulting
 * Response is compared.
 */
package net.welnebex.android.ui.survey;

import static net.welnebex.android.ui.TakeSurveyTest.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kankan.wheel.R;

import net.welnebex.android.AppTestBase;
import net.welnebex.android.model.Response;
import net.welnebex.android.model.Section;
import net.welnebex.android.model.Survey;

import org.junit.Test;
import org.robolectric.Robolectric;

/** The editors whose answers are rows of their own list, with more rows than the list shows at once. */
public class ListEditorsTest extends AppTestBase {

	/**
	 * Built when the test instance is created, before signInPanelist(). JUnit creates a fresh
	 * instance for each test, so each test gets its own activity.
	 */
	private final Activity screen = Robolectric.buildActivity(Activity.class).setup().get();

	@Test
	public void scrolledListsSaveEveryAnswerAndReusedRowsShowTheirOwn() throws Exception {
		signInPanelist(); // sections read the user's language
		StringBuilder answers = new StringBuilder(), grid = new StringBuilder();
		// For example, i = 0 gives "{id:0,text:'Answer 0'}" and i = 1 appends ",{id:1,...}". Grid
		// questions 0 to 9 get five answers; questions 10 to 19 get two.
		for (int i = 0; i < 20; i++) {
			answers.append(i == 0 ? "" : ",").append("{id:").append(i).append(",text:'Answer ").append(i).append("'}");
			grid.append(i == 0 ? "" : ",").append("{questionID:").append(i).append(",text:'Q").append(i)
					.append(i < 10 ? "',answers:[{id:1},{id:2},{id:3},{id:4},{id:5}]}" : "',answers:[{id:1},{id:2}]}");
		}

		// constant sum: the values typed off screen count, and a reused row starts empty
		Section sum = section("{sectionID:1,type:'S',questions:[{questionID:10,text:'Spread 100',answers:[" + answers + "]}]}");
		ConstantSumQuestion sumEditor = new ConstantSumQuestion();
		// The editor is loaded with a null parent, then hosted as the activity's content.
		ListView list = host(sumEditor.load(null, screen, new Survey(), sum));
		field(list, 0).setText("50");
		field(list, 1).setText("30");
		// Row 19 is reached by scrolling and may reuse a row that holds a typed value, yet it
		// shows empty.
		assertEquals("", field(list, 19).getText().toString());
		field(list, 19).setText("20");
		assertTrue(sumEditor.save(sum));
		Response values = sum.getQuestions().get(0).getResponse();
		// All 20 answer ids are saved. Row 2, never typed into, saves as rank 0.
		assertEquals(20, values.getAnswerIds().size());
		assertEquals(Arrays.asList((short) 50, (short) 30, (short) 0, (short) 20),
				Arrays.asList(values.getRanks().get(0), values.getRanks().get(1), values.getRanks().get(2), values.getRanks().get(19)));

		// ranked order: every rank is kept with its own answer
		Section rank = section("{sectionID:2,type:'R',required:true,questions:[{questionID:20,text:'Rank',answers:[" + answers + "]}]}");
		RankedOrderQuestion rankEditor = new RankedOrderQuestion();
		list = host(rankEditor.load(null, screen, new Survey(), rank));
		List<Short> ranks = new ArrayList<Short>();
		// Ranks 20 down to 1 are typed, and each field is checked to be empty before typing.
		for (int i = 0; i < 20; i++) {
			assertEquals("", field(list, i).getText().toString());
			field(list, i).setText(String.valueOf(20 - i));
			ranks.add((short) (20 - i));
		}
		assertTrue(rankEditor.save(rank));
		assertEquals(ranks, rank.getQuestions().get(0).getResponse().getRanks());

		// grid: a reused row's slider reaches just the answers of the question it now shows
		Section rate = section("{sectionID:3,type:'B',questions:[" + grid + "]}");
		list = host(new MatrixQuestion().load(null, screen, new Survey(), rate));
		// Scrolling to row 1 moves row 0 out of view. Jumping to row 19 lets that row be reused
		// for question 19, whose two answers give a slider maximum of 1 rather than the first
		// question's 4.
		list.setSelection(1); // the row of the first question is put aside for reuse
		settle();
		list.setSelection(19);
		settle();
		assertEquals(1, ((SeekBar) list.getChildAt(19 - list.getFirstVisiblePosition()).findViewById(R.id.seekBar)).getMax());
	}

	/** Shows the editor's view as the screen's content, laid out, and gives its list. */
	private ListView host(View editor) {
		screen.setContentView(editor);
		settle();
		return editor.findViewById(R.id.answerListView);
	}

	/** Scrolls the row of that answer into view and gives its number field. */
	private static EditText field(ListView list, int position) {
		list.setSelection(position);
		settle();
		// getChildAt counts from the first visible row, so the adapter position is offset by
		// getFirstVisiblePosition().
		return list.getChildAt(position - list.getFirstVisiblePosition()).findViewById(R.id.editRank);
	}

	private static Section section(String json) {
		Section section = new Section();
		section.fromJSON(json, null);
		return section;
	}
}
