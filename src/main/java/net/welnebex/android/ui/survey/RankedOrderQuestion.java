/*
 * Shows the first question of a section as a list of answers, each row with a number field where
 * the user ranks it, and writes the ranks back to that question's response. load inflates the view
 * once, then builds a fresh adapter whose ranks array is seeded from the stored response. Row
 * edits update that array, touches and edits record lastPosition, and the shared watcher rejects
 * numbers that are out of range or already used. save reads the array back, so load must run
 * first.
 */
package net.welnebex.android.ui.survey;

import android.content.Context;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import kankan.wheel.R;

import net.welnebex.android.Utils;
import net.welnebex.android.model.Answer;
import net.welnebex.android.model.Question;
import net.welnebex.android.model.Response;
import net.welnebex.android.model.Section;
import net.welnebex.android.model.Survey;

public class RankedOrderQuestion implements ISurveyUI {

	private List<Answer> answers;
	private Response response;
	private Context context;
	/**
	 * Position of the row last touched or edited; it is -1 until then, and in that state the
	 * duplicate check skips no answer.
	 */
	private int lastPosition = -1;
	private ListView listView;
	private RankedOrderAdapter adapter;

	private View view;

	/**
	 * Shared by every rank field and added after each row's own watcher, so the edited value is
	 * already in the adapter's ranks when it is checked here.
	 */
	private final TextWatcher textWatcher = new TextWatcher() {

		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}

		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		// Scans every answer's rank, on screen or not, for another one already holding this
		// number. The answer being edited is skipped by its position, lastPosition. Any exception
		// ends the scan and reports no duplicate.
		private boolean isDuplicate(int current) {

			try {
				for (int i = 0; i < answers.size(); i++) {
					if (i != lastPosition) {
						if (adapter.ranks[i] == current) {
							return true;
						}
					}
				}
			} catch (Exception e) {
			}
			return false;
		}

		public void afterTextChanged(Editable s) {
			try {
				int max = answers.size();
				// Blank text throws here and is caught below without a toast, so clearing a field
				// is always allowed.
				int current = Integer.parseInt(s.toString());
				// With 4 answers, typing 5, 0 or a number another row already holds shows the 1 to
				// 4 message and clears the field.
				if ((current > max) || (current <= 0) || isDuplicate(current)) {
					Toast.makeText(
							context,
							context.getResources().getString(R.string.error_rank_range, 1,
									max), Toast.LENGTH_SHORT).show();
					// Clearing runs both watchers again on empty text: the row's holder stores 0,
					// and this parse fails quietly.
					s.clear();
				}
			}
			catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	};

	private final View.OnTouchListener touchListener = new View.OnTouchListener() {
		public boolean onTouch(View v, MotionEvent event) {
			// Focus is requested on a later pass so the field's own touch handling runs first;
			// returning false leaves the touch to the field.
			v.post(new Runnable() {
				public void run() {
					v.requestFocus();
				}
			});
			lastPosition = listView.getPositionForView(v);
			return false;
		}
	};

	public View load(ViewGroup parent, Context context, Survey survey, Section section) {
		this.context = context;
		answers = section.getQuestions().get(0).getAnswers();
		response = section.getQuestions().get(0).getResponse();

		// The view is built once per instance and reused on later loads, while the adapter below
		// is rebuilt each time and re-reads ranks from the response.
		if (view == null) {
			LayoutInflater inflater = LayoutInflater.from(context);

			if (section.isLangRTL()) {
				view = inflater.inflate(R.layout.survey_rankedorder_rtl, parent, false);
			} else {
				view = inflater.inflate(R.layout.survey_rankedorder, parent, false);
			}
		}

		TextView questionTextView = (TextView) view.findViewById(R.id.surveyQuestion);

		questionTextView.setText((Utils.stringIsNullOrEmpty(section.getDisplayTitle()) ? ""
				: Html.fromHtml(section.getDisplayTitle()) + "\n")
				+ Html.fromHtml(section.getDisplayQuestionText()));

		listView = (ListView) view.findViewById(R.id.answerListView);
		listView.setChoiceMode(ListView.CHOICE_MODE_NONE);
		Answer[] answersArray = new Answer[answers.size()];
		answers.toArray(answersArray);
		adapter = new RankedOrderAdapter(context, section, answersArray);
		listView.setAdapter(adapter);
		return view;
	}

	public boolean save(Section section) {
		boolean isValid = true;

		ListView lv = (ListView) view.findViewById(R.id.answerListView);
		RankedOrderAdapter adapter = (RankedOrderAdapter) lv.getAdapter();

		// The stored response is cleared first, so after an invalid save it holds only what the
		// loop below writes.
		Utils.hideSoftKeyboard(lv);
		Question question = section.getQuestions().get(0);
		// Delete the previous answers
		question.getResponse().clear();

		List<Long> answerIds = new ArrayList<Long>();
		List<Short> ranks = new ArrayList<Short>();

		// Every answer's rank is read from the adapter, whether or not its row is on screen. A
		// blank rank is 0, and counts as such when the section is optional. When the section is
		// required, the first blank stops the loop and the result is invalid.
		for (int i = 0; i < adapter.getCount(); i++) {
			Answer answer = adapter.getItem(i);

			// The id is added before the blank check, so on a break the id list holds one more
			// entry than the rank list, and both lists are still stored below.
			answerIds.add(answer.getId());
			if (section.isRequired() && adapter.ranks[i] == 0) {
				isValid = false;
				break;
			}
			ranks.add((short) adapter.ranks[i]);
		}

		question.getResponse().setAnswerIds(answerIds);
		question.getResponse().setRanks(ranks);

		return isValid;
	}

	public boolean needsScrollingContainer() {
		return false;
	}

	private class RankedOrderAdapter extends ArrayAdapter<Answer> {
		private LayoutInflater inflater;
		/** Each answer's rank by position, 0 when blank; rows show and edit it. */
		private int[] ranks;
		private Section section;

		protected RankedOrderAdapter(Context context, Section section, Answer[] answers) {
			super(context, R.layout.ranked_order_item, R.id.textItem, answers);
			inflater = LayoutInflater.from(context);
			// Ranks start at 0, and the try skips any index with no stored rank, such as when the
			// ranks list is missing or shorter.
			ranks = new int[answers.length];
			for (int i = 0; i < answers.length; i++) {
				try {
					ranks[i] = response.getRanks().get(i);
				} catch (Exception e) {
				}
			}
			this.section = section;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Answer a = getItem(position);
			ViewHolder holder;

			if (convertView == null) {
				convertView = inflater.inflate(R.layout.ranked_order_item, parent, false);
				holder = new ViewHolder();
				holder.textItem = (TextView) convertView.findViewById(R.id.textItem);
				holder.rank = (EditText) convertView.findViewById(R.id.editRank);

				// Added once per row view: the holder keeps the rank of the answer the row shows,
				// then textWatcher checks it.
				holder.rank.addTextChangedListener(holder);
				holder.rank.addTextChangedListener(textWatcher);
				holder.rank.setOnTouchListener(touchListener);

				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			// Set before setText, because setText fires the holder's watcher, which writes into
			// ranks at this position; otherwise a recycled row would write the new answer's rank
			// into its old slot.
			holder.position = position;
			holder.textItem.setText(a.getText());

			// A rank of 0 shows as blank, which the holder reads back as 0.
			holder.rank.setText(ranks[position] > 0 ? String.valueOf(ranks[position]) : "");
			return convertView;
		}

		private class ViewHolder implements TextWatcher {
			TextView textItem;
			EditText rank;
			int position;

			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			// The field being edited is this row's, so textWatcher skips its answer.
			public void afterTextChanged(Editable s) {
				lastPosition = position;
				try {
					ranks[position] = Integer.parseInt(s.toString());
				} catch (NumberFormatException e) {
					ranks[position] = 0;
				}
			}
		}

	}

	@Override
	public String getValidationMessage() {
		// Always returns the not-answered message, whatever failed; context is set only by load.
		return context.getString(R.string.error_section_not_answered);		
	}
}
