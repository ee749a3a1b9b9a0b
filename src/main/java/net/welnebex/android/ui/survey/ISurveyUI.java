package net.welnebex.android.ui.survey;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import net.welnebex.android.model.Section;
import net.welnebex.android.model.Survey;

/**
 * Interface for any UI objects that represent sections.
 */
public interface ISurveyUI {
	
	/**
	 * Called when the screen should be rendered for the section. The implementor is
	 * responsible for wiring up any event handlers (e.g. clicks) to custom code.
	 * @param parent
	 * @param context
	 * @param survey
	 * @param section
	 * @return View containing any rendering of the section
	 */
	View load(ViewGroup parent, Context context, Survey survey, Section section);
	
	/**
	 * Called when the user wants to save their results for the section before they move back
	 * or navigate forward.
	 * @param section
	 * @return true for passing all validation rules, otherwise false
	 * @throws Exception 
	 */
	boolean save(Section section) throws Exception;
	
	/**
	 * Returns a string that represents the reason why a section is not valid. For example
	 * this could be "You must answer ..." or something to that effect. 
	 * @return Localized validation message
	 */
	String getValidationMessage();

}
