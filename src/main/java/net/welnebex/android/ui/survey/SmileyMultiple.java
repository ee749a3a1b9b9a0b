/*
 * Shows a section's first question as a row of tappable smileys and stores the tapped answer in
 * that question's response. load inflates the view once, rebuilds one item per answer, notes which
 * answer the stored response names and calls showSelection. A tap sets selected and calls
 * showSelection again, which picks each smiley's image and its opacity. save turns selected back
 * into that answer's id, so selected and smileys must follow the answers' order.
 */
package net.welnebex.android.ui.survey;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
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
 * Single choice shown as a row of smileys, one per answer of the section's first question, the
 * answers running from most negative to most positive. Subtype G spreads the five scale smileys
 * over the answers; subtype F (two answers) shows the disagree and agree smileys, the chosen one
 * pressed. The chosen smiley is drawn fully, the others faded.
 */
public class SmileyMultiple implements ISurveyUI {

	/**
	 * Scale images, most negative first; showSelection indexes them 0 to 4, and BOOL and
	 * BOOL_PRESSED put disagree at 0 and agree at 1.
	 */
	private static final int[] SCALE = { R.drawable.smiley_strongly_disagree,
			R.drawable.smiley_disagree, R.drawable.smiley_neutral,
			R.drawable.smiley_agree, R.drawable.smiley_strongly_agree };
	private static final int[] BOOL = { R.drawable.smiley_bool_disagree,
			R.drawable.smiley_bool_agree };
	private static final int[] BOOL_PRESSED = {
			R.drawable.smiley_bool_dissagree_pressed,
			R.drawable.smiley_bool_agree_pressed };

	private Context context;
	private View view;
	private List<ImageView> smileys = new ArrayList<ImageView>();
	private boolean isBool;
	/** Index of the chosen answer, -1 while none is. */
	private int selected = -1;

	@Override
	public View load(ViewGroup parent, Context context, Survey survey,
			Section section) {
		this.context = context;

		// Inflated once and reused, so the RTL layout is chosen only on the first load.
		LayoutInflater inflater = LayoutInflater.from(context);
		if (view == null) {
			if (section.isLangRTL()) {
				view = inflater.inflate(R.layout.survey_smiley_multiple_rtl, parent, false);
			} else {
				view = inflater.inflate(R.layout.survey_smiley_multiple, parent, false);
			}
		}

		TextView questionTextView = (TextView) view.findViewById(R.id.smileyQuestion);
		questionTextView.setText((Utils.stringIsNullOrEmpty(section
				.getDisplayTitle()) ? "" : Html.fromHtml(section
				.getDisplayTitle()) + "\n")
				+ Html.fromHtml(section.getDisplayQuestionText()));

		isBool = Section.SUBTYPE_UNISELECT_SMILEY_BOOL.equalsIgnoreCase(section.getSubtype());
		Question q = section.getQuestions().get(0);
		List<Answer> answers = q.getAnswers();
		List<Long> answerIds = q.getResponse().getAnswerIds();

		ViewGroup container = (ViewGroup) view.findViewById(R.id.smileyMultiType);
		// Old items, images and choice are dropped on every load, since the view and this object
		// are reused.
		container.removeAllViews();
		smileys.clear();
		selected = -1;
		for (int i = 0; i < answers.size(); i++) {
			View item = inflater.inflate(R.layout.survey_smiley_item, container, false);
			((TextView) item.findViewById(R.id.txtsmiley)).setText(answers.get(i).getDisplayText());
			// i changes as the loop runs, so each listener captures its own copy of the answer
			// index.
			final int index = i;
			item.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					selected = index;
					showSelection();
				}
			});
			smileys.add((ImageView) item.findViewById(R.id.imgSmiley));
			container.addView(item);
			if (answerIds.contains(answers.get(i).getId())) {
				selected = i;
			}
		}
		showSelection();

		return view;
	}

	private void showSelection() {
		int n = smileys.size();
		for (int i = 0; i < n; i++) {
			ImageView smiley = smileys.get(i);
			// With four answers the scale branch gives indexes 0, 1, 3 and 4, since 4/3 and 8/3
			// round to 1 and 3; a single answer gets the neutral image and skips the division by
			// zero.
			if (isBool) {
				smiley.setImageResource(i == selected ? BOOL_PRESSED[i % 2] : BOOL[i % 2]);
			} else {
				// For example five answers get one smiley each, three get 0, 2 and 4.
				smiley.setImageResource(SCALE[n == 1 ? 2 : Math.round(i * 4f / (n - 1))]);
			}
			// Before any choice every smiley is drawn fully; after one, the others drop to 0.4
			// opacity.
			smiley.setAlpha(selected == -1 || i == selected ? 1f : 0.4f);
		}
	}

	@Override
	public boolean save(Section section) {
		Question question = section.getQuestions().get(0);
		question.getResponse().clear();
		if (selected == -1) {
			// No choice passes only for a section that is not required; the response is already
			// cleared, so nothing is stored.
			return !section.isRequired();
		}
		List<Long> answerIds = new ArrayList<Long>();
		answerIds.add(question.getAnswers().get(selected).getId());
		question.getResponse().setAnswerIds(answerIds);
		return true;
	}

	@Override
	public String getValidationMessage() {
		// Always the not-answered text, since save fails only when nothing is chosen.
		return context.getString(R.string.error_section_not_answered);
	}
}
