/*
 * Shows a fixed placeholder layout for a section kind with no dedicated screen; it stores nothing
 * and always passes validation.
 */
package net.welnebex.android.ui.survey;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import kankan.wheel.R;

import net.welnebex.android.model.Section;
import net.welnebex.android.model.Survey;

public class NotSupportedQuestion implements ISurveyUI {

	private View view;
	private Context context;

	@Override
	public View load(ViewGroup parent, Context context, Survey survey,
			Section section) {
		this.context = context;
		
		// Inflate our activity view (if we haven't already done so).
		if(view == null) {
			// Inflated once and reused on later loads; getValidationMessage needs the context
			// saved by load.
			view = LayoutInflater.from(context).inflate(R.layout.not_supported, parent, false);
		}
				
		return view;
	}

	@Override
	public boolean save(Section section) {

		//Assume the section is valid
		return true;
	}
	
	public boolean needsScrollingContainer() {
		return true;
	}

	@Override
	public String getValidationMessage() {
		return context.getString(R.string.error_section_not_answered);
	}

}
