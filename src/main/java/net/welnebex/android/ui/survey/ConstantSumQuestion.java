/*
 * Shows a constant-sum question: one numeric field per answer, whose values must add up to exactly
 * 100. load builds a RankedOrderAdapter whose ranks array holds each field's text by position,
 * prefilled from earlier saved ranks. Row views write into that array as the user types, and a
 * shared watcher clears any entry that pushes the total over 100. save reads the array rather than
 * the rows, checks required fields and the total, and only then writes answer ids and ranks to the
 * first question's response. load must run before save, since save uses the view and adapter that
 * load creates.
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

public class ConstantSumQuestion implements ISurveyUI {

    /**
     * These are the answers of the section's first question, and isLesThan100 uses their count to
     * walk adapter.ranks.
     */
    private List<Answer> answers;
    private View view;
    private ListView listView;
    private RankedOrderAdapter adapter;
    /**
     * This is read before the adapter is built, because the adapter constructor takes saved ranks
     * from it.
     */
    private Response response;
    /**
     * Kept for the toasts and the validation message.
     */
    private Context context;

    @Override
    public View load(ViewGroup parent, Context context, Survey s, Section sect) {
        this.context = context;
        answers = sect.getQuestions().get(0).getAnswers();

        response = sect.getQuestions().get(0).getResponse();

        // The layout is inflated once and reused on later loads, while the text and adapter are
        // rebuilt each time.
        if (view == null) {

            LayoutInflater inflater = LayoutInflater.from(context);

            view = inflater.inflate(R.layout.survey_constantsum, parent, false);
        }
        TextView questionTextView = ((TextView) view.findViewById(R.id.surveyQuestion));
        // Description (display title) shown above the question text
        String descValue = (Utils.stringIsNullOrEmpty(sect.getDisplayTitle())) ? "" : Html.fromHtml(sect.getDisplayTitle()) + "\n";
        // With a display title the text is the title, a newline, then the question text, both
        // converted from HTML; without one it is the question text alone.
        CharSequence questionString = new StringBuilder(descValue)
                                        .append(Html.fromHtml(sect.getDisplayQuestionText())).toString();
        questionTextView.setText(questionString);

        listView = (ListView) view.findViewById(R.id.answerListView);

        // No row selection is used, because input happens in each row's EditText.
        listView.setChoiceMode(ListView.CHOICE_MODE_NONE);

        Question q = sect.getQuestions().get(0);

        List<Answer> answerList = q.getAnswers();

        Answer[] answers = new Answer[answerList.size()];

        answerList.toArray(answers);

        // Each load creates a new adapter, which re-reads saved ranks from the response, so typing
        // that was never saved is dropped.
        adapter = new RankedOrderAdapter(context, sect, answers);

        listView.setAdapter(adapter);

        return view;
    }

    @Override
    public boolean save(Section sect) throws Exception {
        // The adapter is looked up from the list, so the one currently shown is used.
        ListView lv = (ListView) view.findViewById(R.id.answerListView);

        RankedOrderAdapter adapter = (RankedOrderAdapter) lv.getAdapter();

        Utils.hideSoftKeyboard(lv);

        Question q = sect.getQuestions().get(0);
        boolean isCompleted = true;
        List<Long> answerIds = new ArrayList<Long>();
        List<Short> ranks = new ArrayList<Short>();

        Answer answer;
        // Only non-empty fields add to the sum, and empty ones in an optional section are stored
        // as 0. Example: 40, 35, empty, 25 gives ranks 40, 35, 0, 25 and a sum of 100.
        Integer sum = 0;
        // Every answer's value is read from the adapter, whether or not its row is on screen.
        for (int i = 0; i < adapter.getCount(); i++) {
            answer = adapter.getItem(i);
            answerIds.add(answer.getId());

            String value = adapter.ranks[i];

            // In a required section, an empty field ends the loop with isCompleted false, and save
            // returns false before the sum check.
            if (sect.isRequired()
                    && (value == null || (value.equals("")))) {
                isCompleted = false;
                break;
            } else {
                if (value != null && (!value.equals(""))) {
                    // Short.parseShort throws NumberFormatException on non-numeric text or on
                    // values outside the short range, which ends save with that exception.
                    ranks.add(Short.parseShort(value));
                    sum += Short.parseShort(value);
                } else {
                    ranks.add((short) 0);
                }
            }
        }

        if (!isCompleted) {
            return false;
        }

        // This check runs after all fields are read, so an optional section with every field empty
        // sums to 0 and lands here too.
        if (sum != 100) {
            Toast.makeText(this.context, R.string.error_constant_sum, Toast.LENGTH_LONG).show();
            throw new Exception("Constant sum ratios do not make up exactly 100 points");
        }

        // The response is replaced only after the checks pass, so a failed save keeps the
        // previous one.
        q.getResponse().clear();
        q.getResponse().setAnswerIds(answerIds);
        q.getResponse().setRanks(ranks);

        // isCompleted is always true at this point, since an incomplete section has already
        // returned.
        return isCompleted;
    }

    /**
     * Returns false, because the ListView supplies its own scrolling.
     */
    public boolean needsScrollingContainer() {
        return false;
    }

    @Override
    public String getValidationMessage() {
        return context.getString(R.string.error_section_not_answered);
    }

    // We need the sum to at least be equal to or less than 100
    private boolean isLesThan100(int value) {
        boolean isLess = false;
        // The total comes from adapter.ranks, which already holds the new text because each row
        // registers its own watcher before this one. Example: fields holding 60 and 50 give 110,
        // so the result is false.
        Integer sum = 0;

        // Add up all entered values, including those of rows off screen
        try {
            for (int i = 0; i < answers.size(); i++) {
                String text = adapter.ranks[i];
                if (text != null && (!text.equals(""))) {
                    sum += Integer.parseInt(text);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        if (sum <= 100) {
            isLess = true;
        }

        return isLess;
    }

    //ListView TextWatcher
    private final TextWatcher textWatcher = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start, int before,
                                  int count) {

        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            try {
                // A value outside 0 to 100, or one that lifts the total past 100, is cleared.
                // Clearing fires the watchers again with empty text: the holder stores it in
                // ranks, and parseInt then throws here and is caught below. Empty or non-numeric
                // text also ends in the catch and is left as typed.
                int val = Integer.parseInt(s.toString());
                if (val > 100 || val < 0 || !isLesThan100(val)) {
                    Toast.makeText(context, R.string.error_constant_sum,
                            Toast.LENGTH_SHORT).show();

                    s.clear();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    };

    /**
     * Focus is requested after the touch has been handled, and returning false lets the EditText
     * still process the touch itself.
     */
    private final View.OnTouchListener touchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(final View v, MotionEvent event) {
            v.post(new Runnable() {
                @Override
                public void run() {
                    v.requestFocus();
                }
            });
            return false;
        }
    };

    /**
     * Backs the list and owns ranks, the text for each position, which outlives recycled row
     * views.
     */
    private class RankedOrderAdapter extends ArrayAdapter<Answer> {

        private LayoutInflater inflater;
        private Section section;
        /** The text of each answer's field, by position; rows show and edit it. */
        private String[] ranks;

        protected RankedOrderAdapter(Context context, Section s, Answer[] answers) {
            super(context, R.layout.ranked_order_item, R.id.textItem, answers);

            inflater = LayoutInflater.from(context);

            // There is one slot per answer, and each stays null until a value is restored or
            // typed.
            ranks = new String[answers.length];
            for (int i = 0; i < answers.length; i++) {
                try {
                    // A previously saved positive value is shown again. A missing list or index,
                    // or 0, leaves the field empty.
                    Short rank = response.getRanks().get(i);
                    if (rank > 0) {
                        ranks[i] = String.valueOf(rank);
                    }
                } catch (Exception e) {
                }
            }

            this.section = s;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            Answer answer = getItem(position);
            ViewHolder holder;

            // Listeners are attached only when a row view is created; a recycled view keeps them
            // and is given its new position below.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.constant_sum_item, parent, false);

                holder = new ViewHolder();

                holder.textItem = (TextView) convertView.findViewById(R.id.textItem);
                holder.rank = (EditText) convertView.findViewById(R.id.editRank);

                // Added once per row view: the holder keeps the value of the answer the row
                // shows, then textWatcher checks the total.
                holder.rank.addTextChangedListener(holder);
                holder.rank.addTextChangedListener(textWatcher);

                holder.rank.setOnTouchListener(touchListener);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // The position is set before setText, so the holder's watcher stores the restored text
            // under the new position rather than the row's previous one.
            holder.position = position;
            holder.textItem.setText(answer.getText());
            holder.rank.setText(ranks[position]);

            return convertView;
        }

        /**
         * Acts as both view holder and watcher: it copies each edit of its field into ranks at the
         * position the row currently shows.
         */
        private class ViewHolder implements TextWatcher {
            EditText rank;
            TextView textItem;
            int position;

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            public void afterTextChanged(Editable s) {
                ranks[position] = s.toString();
            }
        }
    }
}
