/*
 * Shows a ranked-order question as a drag-and-drop list of answers with icons. load creates an
 * IconicAdapter over the first question's answer list and wires the TouchListView drop and remove
 * callbacks to it. A drop moves an answer and marks the order as changed, which also makes every
 * row show its 1-based place. save writes the current order as answer ids with ranks 0, 1, 2 and
 * so on, but only after the user has dragged something; otherwise it writes empty lists. A
 * required section counts as answered only after a drag.
 */
package net.welnebex.android.ui.survey;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import kankan.wheel.R;

import net.welnebex.android.ImageCacheGeneral;
import net.welnebex.android.model.Answer;
import net.welnebex.android.model.Response;
import net.welnebex.android.model.Section;
import net.welnebex.android.model.Survey;
import net.welnebex.android.ui.widgets.TouchListView;

public class DraggableRankedOrderQuestion implements ISurveyUI {
    private TextView txtQuestion;
    private LayoutInflater inflator;
    private List<Answer> answers;
    private Context context;
    private Response response;
    private IconicAdapter adapter = null;
    /**
     * Set by the first drop and not reset in this class, it decides both save's result and whether
     * rows show numbers.
     */
    private boolean orderChanged = false;

    @Override
    public View load(final ViewGroup parent, final Context context, Survey s, Section sect) {
        this.context = context;
        answers = sect.getQuestions().get(0).getAnswers();

        response = sect.getQuestions().get(0).getResponse();
        // An empty response is created and attached when the question has none, so save always has
        // one to write to.
        if (response == null) {
            response = new Response();
            sect.getQuestions().get(0).setResponse(response);
        }
        inflator = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // This is inflated afresh on every load with no parent, so each load builds a new list and
        // adapter.
        View pageView = inflator.inflate(R.layout.survey_draggable_rankorder, null);

        txtQuestion = (TextView) pageView.findViewById(R.id.surveyQuestion);
        txtQuestion.setText(sect.getQuestions().get(0).getQuestionText());

        TouchListView tlv = (TouchListView) pageView
                .findViewById(android.R.id.list);
        adapter = new IconicAdapter();
        tlv.setAdapter(adapter);

        tlv.setDropListener(onDrop);
        tlv.setRemoveListener(onRemove);

        return pageView;
    }

    @Override
    public boolean save(Section sect) throws Exception {
        ArrayList<Long> answerIds = new ArrayList<Long>();
        ArrayList<Short> ranks = new ArrayList<Short>();

        // Positions become ranks starting at 0. Example: dragging the third of A, B, C to the top
        // gives C, A, B, saved as ranks 0, 1, 2 for those ids.
        if (orderChanged) {
            for (int i = 0; i < adapter.getCount(); i++) {
                Answer ans = adapter.getItem(i);
                answerIds.add(ans.getId());
                ranks.add((short) i);
            }
        }

        // These run on every save, so an unchanged order replaces earlier ids and ranks with empty
        // lists.
        response.setAnswerIds(answerIds);
        response.setRanks(ranks);

        // Optional sections pass without a drag, but required ones need one.
        return orderChanged || !sect.isRequired();
    }

    private TouchListView.DropListener onDrop = new TouchListView.DropListener() {
        @Override
        public void drop(int from, int to) {
            // Removing the item and then inserting it at the target index moves it. Example: from
            // 0 to 2 in A, B, C removes A and inserts it at index 2, giving B, C, A.
            Answer item = adapter.getItem(from);

            adapter.remove(item);
            adapter.insert(item, to);

            orderChanged = true;
        }
    };

    private TouchListView.RemoveListener onRemove = new TouchListView.RemoveListener() {
        @Override
        public void remove(int which) {
            // This takes an answer out of the list without setting orderChanged.
            adapter.remove(adapter.getItem(which));
        }
    };

    class IconicAdapter extends ArrayAdapter<Answer> {
        IconicAdapter() {
            super(context, R.layout.survey_draggable_item, answers);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View row = convertView;

            if (row == null) {
                row = inflator.inflate(R.layout.survey_draggable_item, parent, false);
            }

            TextView txtIndex = (TextView) row.findViewById(R.id.txtIndex);

            ImageView img = (ImageView) row.findViewById(R.id.icon);
            Answer ans = getItem(position);
            // Each row starts an icon download through the shared image cache, using the answer's
            // url appended to a fixed host.
            ImageCacheGeneral.getInstance(context).startDownload("http://admin.media-host.example" + ans.getUrl(), img);

            // Numbers from 1 appear only after a drag, which is also when save writes ranks.
            if (orderChanged) {
                txtIndex.setText((String.valueOf(position + 1)));
            } else {
                txtIndex.setText("");
            }

            return row;
        }
    }


    @Override
    public String getValidationMessage() {
        return context.getString(R.string.error_section_not_answered);
    }
}
