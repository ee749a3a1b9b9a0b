/*
 * Shows a section's first question as a single-choice list and writes the choice back into that
 * question's response. load inflates the view once, sets the title and question text, lists the
 * answers and checks those whose id is in the stored response. save clears the response and stores
 * the checked answer's id, or records a message when a required section has none. save reads the
 * view load built, so load must run first.
 */
package net.welnebex.android.ui.survey;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import kankan.wheel.R;

import net.welnebex.android.Utils;
import net.welnebex.android.model.Answer;
import net.welnebex.android.model.Question;
import net.welnebex.android.model.Section;
import net.welnebex.android.model.Survey;

/**
 * Single-choice question: one row per answer of the section's first question, one of them
 * checked. The saved response is checked again on load.
 */
public class SelectOneQuestion implements ISurveyUI {
	private Context context;
	/**
	 * Reset at the start of every save and set only when a required section is left unanswered.
	 */
	private String validationMsg = "";

	private View view;

	@Override
	public View load(ViewGroup parent, Context context, Survey survey,
			Section section) {
		this.context = context;

		// Inflated once and reused, so the RTL layout is chosen only on the first load.
		if (view == null) {
			LayoutInflater inflater = LayoutInflater.from(context);

			if (section.isLangRTL()) {
				view = inflater.inflate(R.layout.survey_selectone_rtl, parent, false);
			} else {
				view = inflater.inflate(R.layout.survey_selectone, parent, false);
			}
		}

		TextView questionTextView = (TextView) view.findViewById(R.id.surveyQuestion);
		// A null or empty title adds nothing; otherwise the title and a newline come before the
		// question text, both parsed as HTML.
		questionTextView.setText((Utils.stringIsNullOrEmpty(section
				.getDisplayTitle()) ? "" : Html.fromHtml(section
				.getDisplayTitle()) + "\n")
				+ Html.fromHtml(section.getDisplayQuestionText()));

		ListView listView = (ListView) view.findViewById(R.id.answerListView);
		listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		Question q = section.getQuestions().get(0);
		List<Answer> answers = q.getAnswers();
		listView.setAdapter(new ArrayAdapter<Answer>(context,
				android.R.layout.simple_list_item_single_choice, answers));

		// The adapter is new, so nothing is checked until the saved answer is found.
		List<Long> answerIds = q.getResponse().getAnswerIds();
		// Single-choice mode keeps at most one check, so if several stored ids match, the last
		// matching row stays checked.
		for (int i = 0; i < answers.size(); i++) {
			if (answerIds.contains(answers.get(i).getId())) {
				listView.setItemChecked(i, true);
			}
		}

		return view;
	}

	@Override
	public boolean save(Section section) {
		ListView lv = (ListView) view.findViewById(R.id.answerListView);
		Utils.hideSoftKeyboard(lv);
		Question question = section.getQuestions().get(0);
		validationMsg = "";

		// The previous answer is dropped; an empty response is refused only for a required
		// section.
		question.getResponse().clear();
		// INVALID_POSITION means no row is checked.
		int position = lv.getCheckedItemPosition();
		if (position == ListView.INVALID_POSITION) {
			if (section.isRequired()) {
				validationMsg = context.getString(R.string.error_section_not_answered);
				return false;
			}
			return true;
		}

		List<Long> answerIds = new ArrayList<Long>();
		// The adapter holds the Answer objects themselves, so the checked row's item gives the id
		// to store.
		answerIds.add(((Answer) lv.getItemAtPosition(position)).getId());
		question.getResponse().setAnswerIds(answerIds);
		return true;
	}

	@Override
	public String getValidationMessage() {
		return validationMsg;
	}
}
