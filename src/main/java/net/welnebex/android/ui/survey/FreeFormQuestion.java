/*
 * Shows a section's title and question above a text box and keeps the typed text as the first
 * question's response. load fills the box from the stored response, and save copies the box back
 * and then checks that a required section is not left empty.
 */
package net.welnebex.android.ui.survey;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import kankan.wheel.R;

import net.welnebex.android.Utils;
import net.welnebex.android.model.Section;
import net.welnebex.android.model.Survey;

public class FreeFormQuestion implements ISurveyUI {

	private View view;
	private Context context;

	@Override
	public View load(ViewGroup parent, Context context, Survey survey, Section section) {
		this.context = context;
		
		// Inflate our activity view (only if we haven't already done so).
		if(view == null) 
		{
			// The view is inflated once per instance, so the RTL or LTR layout chosen on the first
			// load is kept for later sections.
			LayoutInflater inflater = LayoutInflater.from(context);
			if(section.isLangRTL())
				view = inflater.inflate(R.layout.survey_freeform_rtl, parent, false);
			else
				view = inflater.inflate(R.layout.survey_freeform, parent, false);
		}
		
		TextView surveyInstructions =  (TextView)view.findViewById(R.id.surveyQuestion);
	
		String display= "";
		if(!Utils.stringIsNullOrEmpty(section.getDisplayTitle()))
			display = Html.fromHtml(section.getDisplayTitle()) + "\n";
		
		display += Html.fromHtml(section.getDisplayQuestionText());
		surveyInstructions.setText(display);
		
	    EditText commentEdit = (EditText)view.findViewById(R.id.commentEdit);
	    commentEdit.setText(section.getQuestions().get(0).getResponse().getText());
	    						
		return view;	
	}
	
	@Override
	public boolean save(Section section) {
				
		boolean result = true;
		EditText commentEdit = (EditText)view.findViewById(R.id.commentEdit);
		// The text is written to the response before validation, so an empty answer is still
		// stored even when save returns false.
		section.getQuestions().get(0).getResponse().setText(commentEdit.getText().toString());
		
		if(section.isRequired() && (commentEdit.getText().toString() == null || commentEdit.getText().toString().equals(""))){
			result = false;
		} else {
			// The keyboard is hidden only when the answer passes; save reads the view from load,
			// so load must come first.
			Utils.hideSoftKeyboard(commentEdit);
		}
		
		return result;
	}

	public boolean needsScrollingContainer() {
		return true;
	}

	@Override
	public String getValidationMessage() {
		return context.getString(R.string.error_section_not_answered);
	}
	
	
}
