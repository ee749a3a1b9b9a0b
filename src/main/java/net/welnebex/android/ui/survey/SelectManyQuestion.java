/*
 * Shows the first question of a section as a multiple-choice list and stores the picked answer ids
 * in its response. load inflates the view once and reuses it, then sets a fresh adapter and checks
 * the rows whose answers are already in the response. save reads the list's checked positions,
 * applies the section's required and minimum-answer rules, and sets the message that
 * getValidationMessage returns. load must run before save, which fetches the adapter from the
 * view.
 */
package net.welnebex.android.ui.survey;

import android.content.Context;
import android.text.Html;
import android.util.SparseBooleanArray;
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
import net.welnebex.android.model.Response;
import net.welnebex.android.model.Section;
import net.welnebex.android.model.Survey;

public class SelectManyQuestion implements ISurveyUI {
    private Context context;
    private String validationMsg = "";

    private View view;

    public View load(ViewGroup parent, Context context, Survey survey,
            Section section) {
        this.context = context;

        // Built once and reused, so later loads only refresh its text and adapter.
        if (view == null) {
            LayoutInflater inflater = LayoutInflater.from(context);

            if (section.isLangRTL()) {
                view = inflater.inflate(R.layout.survey_selectmany_rtl, parent, false);
            } else {
                view = inflater.inflate(R.layout.survey_selectmany, parent, false);
            }
        }

        TextView questionTextView = (TextView) view
                .findViewById(R.id.surveyQuestion);

        questionTextView.setText((Utils.stringIsNullOrEmpty(section
                .getDisplayTitle()) ? "" : Html.fromHtml(section
                .getDisplayTitle()) + "\n")
                + Html.fromHtml(section.getDisplayQuestionText()));

        ListView listView = (ListView) view.findViewById(R.id.answerListView);
        listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        Question q = section.getQuestions().get(0);
        List<Answer> answers = q.getAnswers();

        Answer[] answersArray = new Answer[answers.size()];
        answers.toArray(answersArray);
        MultipleChoiceAdapter adapter = new MultipleChoiceAdapter(context,
                section, answersArray);
        listView.setAdapter(adapter);
        // Must follow setAdapter, which clears the list's checked states.
        adapter.selectFromCurrentResponse(listView);

        return view;
    }

    @Override
    public boolean save(Section section) {
        boolean isValid = true;

        ListView lv = (ListView) view.findViewById(R.id.answerListView);
        MultipleChoiceAdapter adapter = (MultipleChoiceAdapter) lv.getAdapter();

        Utils.hideSoftKeyboard(lv);
        Question question = section.getQuestions().get(0);
        // Delete the previous answers
        question.getResponse().clear();
        // Reset so a passing save reports no message; because the response was already cleared, a
        // failing or empty save leaves no answers stored.
        validationMsg = "";

        // The array can hold entries set to false for rows that were checked and then unchecked,
        // so a non-empty array may yield no ids below.
        SparseBooleanArray sparseArray = lv.getCheckedItemPositions();

        if ((sparseArray == null) || (sparseArray.size() <= 0)) {
            if (section.isRequired()) {
                validationMsg = context
                        .getString(R.string.error_section_not_answered);
                isValid = false;
            }
        } else {
            // Create answerIds
            List<Long> answerIds = new ArrayList<Long>();
            for (int i = 0; i < adapter.getCount(); i++) {
                // get returns false for positions that have no entry.
                if (sparseArray.get(i)) {
                    Answer answer = adapter.getItem(i);

                    answerIds.add(answer.getId());
                }
            }

            if (section.isRequired()) {
                if (section.isExactMinAnswers()) {
                    if (answerIds.size() == section.getMinAnswers()) {
                        question.getResponse().setAnswerIds(answerIds);
                    } else {
                        validationMsg = String.format(
                                "Please select exactly %d answer(s)",
                                section.getMinAnswers());
                        isValid = false;
                    }
                } else {
                    // The minimum acts as a ceiling here: with a minimum of 2, one or two picks
                    // pass, and three give the at-most message.
                    if ((answerIds.size() > 0)
                            && (answerIds.size() <= section.getMinAnswers())) {
                        question.getResponse().setAnswerIds(answerIds);
                    } else {
                        isValid = false;
                        // Reached when the array held only unchecked entries.
                        if (answerIds.size() <= 0) {
                            validationMsg = context
                                    .getString(R.string.error_section_not_answered);
                        } else {
                            validationMsg = String.format(
                                    "Please select at most %d answer(s)",
                                    section.getMinAnswers());
                        }

                    }
                }
            } else {
                // Optional sections store ids only when some were picked.
                if (answerIds.size() > 0) {
                    question.getResponse().setAnswerIds(answerIds);
                }
            }
        }

        return isValid;
    }

    public boolean needsScrollingContainer() {
        return false;
    }

    /**
     * Static because it is called in the constructor's super arguments, before the instance
     * exists; the row layout follows the answers' text direction, not the section's.
     */
    private static int getListItemLayout(Section section) {
        return section.isAnswerLangRTL() ? R.layout.simple_list_item_multiple_choice_custom_rtl
                : R.layout.simple_list_item_multiple_choice_custom;
    }

    private class MultipleChoiceAdapter extends ArrayAdapter<Answer> {
        private Section section;

        protected MultipleChoiceAdapter(Context context, Section section,
                Answer[] answers) {
            // With only a layout id, ArrayAdapter needs that layout's root to be a TextView, which
            // shows each answer's toString.
            super(context, getListItemLayout(section), answers);
            this.section = section;
        }

        /**
         * For each stored id, in stored order, adds the position of every answer with that id; ids
         * that match no answer add nothing.
         */
        private List<Integer> getIndecesForCurrentResponse() {
            Question q = section.getQuestions().get(0);
            Response response = q.getResponse();
            List<Integer> selectedPositions = new ArrayList<Integer>();

            if ((response.getAnswerIds() == null)
                    || (response.getAnswerIds().size() <= 0))
                return selectedPositions;

            for (int j = 0; j < response.getAnswerIds().size(); j++) {
                long id = response.getAnswerIds().get(j);
                for (int i = 0; i < q.getAnswers().size(); i++) {
                    Answer answer = q.getAnswers().get(i);
                    if (id == answer.getId()) {
                        selectedPositions.add(i);
                    }
                }
            }

            return selectedPositions;
        }

        private void selectFromCurrentResponse(ListView parent) {
            List<Integer> indexesToSelect = getIndecesForCurrentResponse();

            for (int i = 0; i < indexesToSelect.size(); i++) {
                parent.setItemChecked(indexesToSelect.get(i), true);
            }
        }
    }

    @Override
	public String getValidationMessage() {
		return validationMsg;
	}
}
