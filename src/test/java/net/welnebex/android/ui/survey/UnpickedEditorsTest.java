/*
 * Tests the date, image-choice and photo editors directly. Each is loaded into a LinearLayout on a
 * bare activity, and save() writes its answer into the Section's question response. A failed save
 * leaves the section-not-answered string as the editor's validation message, which the test
 * compares against the resource. Between editors, the parent is emptied where a second editor is
 * loaded.
 */
package net.welnebex.android.ui.survey;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.util.Base64;
import android.view.View;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

import kankan.wheel.R;

import net.welnebex.android.AppTestBase;
import net.welnebex.android.model.Section;
import net.welnebex.android.model.Survey;

import org.junit.Test;
import org.robolectric.Robolectric;

/** The editors that TakeSurvey does not pick, hosted as TakeSurvey hosts its editors. */
public class UnpickedEditorsTest extends AppTestBase {

	@Test
	public void dateImageAndPhotoEditorsLoadTheirLayoutsAndSaveIntoTheSection() throws Exception {
		signInPanelist(); // sections read the user's language
		Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
		LinearLayout parent = new LinearLayout(screen);
		Survey survey = new Survey();
		String notAnswered = screen.getString(R.string.error_section_not_answered);

		// date: the stored answer is shown; the picked date is saved as MM-dd-yyyy
		Section date = section("{sectionID:1,type:'E',title:'Last visit',required:true,"
				+ "questions:[{questionID:11,text:'',response:{text:'03-15-2021'}}]}");
		DateTimeQuestion dateEditor = new DateTimeQuestion();
		View view = dateEditor.load(parent, screen, survey, date);
		assertEquals("Last visit", text(view, R.id.profileQuestion));
		DatePicker picker = (DatePicker) view.findViewById(R.id.datePicker);
		// DatePicker months start at 0: the stored "03-15-2021" shows as month 2, and
		// updateDate(2022, 11, 1) saves as "12-01-2022".
		assertEquals(Arrays.asList(2021, 2, 15), Arrays.asList(picker.getYear(), picker.getMonth(), picker.getDayOfMonth()));
		picker.updateDate(2022, 11, 1);
		assertTrue(dateEditor.save(date));
		assertEquals("12-01-2022", date.getQuestions().get(0).getResponse().getText());

		// image choice: a required one refuses an empty pick; radio buttons pick one; check boxes
		// show the saved pick and add to it
		Section card = section("{sectionID:2,type:'U',title:'',required:true,minAnswers:2,questions:[{questionID:21,"
				+ "text:'Which card?',answers:[{id:211,text:'Visa'},{id:212,text:'Amex'}]}]}");
		SelectImage single = new SelectImage(false);
		ListView list = (ListView) single.load(parent, screen, survey, card).findViewById(R.id.grdImages);
		// The section is required, so saving with nothing picked fails.
		assertFalse(single.save(card));
		assertEquals(notAnswered, single.getValidationMessage());
		row(list, 0, R.id.rdSelectImage).performClick();
		// Radio rows are exclusive: after two clicks only the second answer, 212, is saved.
		row(list, 1, R.id.rdSelectImage).performClick();
		assertTrue(single.save(card));
		assertEquals(Arrays.asList(212L), card.getQuestions().get(0).getResponse().getAnswerIds());
		// Emptied so the second editor loads into a clear parent.
		parent.removeAllViews();
		SelectImage several = new SelectImage(true);
		list = (ListView) several.load(parent, screen, survey, card).findViewById(R.id.grdImages);
		// The multi-select editor shows the saved pick already checked. Checking row 0 appends 211
		// after it, so the ids follow pick order.
		assertTrue(((CheckBox) row(list, 1, R.id.chkSelectImage)).isChecked());
		row(list, 0, R.id.chkSelectImage).performClick();
		assertTrue(several.save(card));
		assertEquals(Arrays.asList(212L, 211L), card.getQuestions().get(0).getResponse().getAnswerIds());

		// photo: a required one needs a photo; the photo taken is saved as Base64 and previewed on load
		Section shelf = section("{sectionID:3,type:'L',subtype:'B',required:true,"
				+ "questions:[{questionID:31,text:'Photograph the shelf'}]}");
		EthnographyQuestion photo = new EthnographyQuestion();
		view = photo.load(parent, screen, survey, shelf);
		assertEquals("Photograph the shelf", text(view, R.id.surveyQuestion));
		assertFalse(photo.save(shelf));
		assertEquals(notAnswered, photo.getValidationMessage());
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		// A 4x4 bitmap compressed to PNG and Base64-encoded is the photo handed over.
		Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
		String base64 = Base64.encodeToString(png.toByteArray(), Base64.DEFAULT);
		photo.setBase64Photo(base64); // as TakeSurvey hands it the camera's picture
		assertTrue(photo.save(shelf));
		// The saved response text is exactly the Base64 string that was handed in.
		assertEquals(base64, shelf.getQuestions().get(0).getResponse().getText());
		photo.load(parent, screen, survey, shelf);
		assertNotNull(((ImageView) view.findViewById(R.id.previewImgVw)).getDrawable());
	}

	private static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	/** The button of the list's row, built as the list builds it. */
	private static View row(ListView list, int position, int id) {
		// A null convertView builds a new row view, so the click reaches the list's selection only
		// through the row's own listener.
		return list.getAdapter().getView(position, null, list).findViewById(id);
	}

	private static Section section(String json) {
		Section section = new Section();
		section.fromJSON(json, null);
		return section;
	}
}
