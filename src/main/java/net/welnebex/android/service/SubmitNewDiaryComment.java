/*
 * Posts one new diary comment for a user on a topic to the REST service in the background. When
 * the call passes checkNoErrors, it returns the comment list parsed from the response's "comments"
 * array. If building the request, the call or the parsing fails, the result is null.
 */
package net.welnebex.android.service;

import android.content.Context;

import java.util.List;

import kankan.wheel.R;

import net.welnebex.android.model.DiaryComment;
import net.welnebex.android.model.User;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SubmitNewDiaryComment extends
        WelneBexAsyncTask<Object, Integer, List<DiaryComment>> {
    private static final String TAG = "SubmitNewDiary";

    private static final String POST_DIARY_COMMENT_METHOD_NAME =
            "surveyanalytics.welnebex.postDiaryFeedComment";

    private static final String TEXT = "text";
    private static final String TOPIC_ID = "topicID";

    public SubmitNewDiaryComment(final Context context, final IWelneBexAsyncTaskListener<List<DiaryComment>> handler) {
        super(context, handler);
    }

    @Override
    protected List<DiaryComment> doInBackground(Object... data) {
        // Arguments are positional: a User, an Integer topic id, then the comment text. Another
        // order or type throws ClassCastException, and fewer than three throws
        // ArrayIndexOutOfBoundsException.
        User user = (User) data[0];
        int topicID = (Integer) data[1];
        String text = (String) data[2];

        JSONObject json = new JSONObject();
        // Stays null unless the response is parsed, so the caller gets the same null for a build
        // failure, a request error and a malformed response.
        List<DiaryComment> comments = null;
        try {
            json.put("panelMemberID", user.getPanelMemberID());
            json.put(TEXT, text);
            json.put(TOPIC_ID, topicID);
        } catch (JSONException e) {
            e.printStackTrace();
            // A failed build returns before any request is sent.
            return comments;
        }

        String payload = json.toString();
        RestRequest rr = new RestRequest();
        rr.setAction(RestAction.POST);
        rr.setPayload(payload);
        rr.setObjectPath(POST_DIARY_COMMENT_METHOD_NAME);
        RestResult res = rr.getData(null);
        // if no errors - parse response
        if (checkNoErrors(res)) {
            final JSONObject response = res.getResponse();
            try {
                final JSONArray jsonComments = response
                        .getJSONArray("comments");
                comments = DiaryComment.fromJsonArray(jsonComments);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return comments;
    }

    @Override
    protected int getProgressMessageId() {
        return R.string.progress_posting_comment;
    }

    @Override
    protected void handleSuccess(final List<DiaryComment> result) {

    }

    @Override
    protected void handleError(final List<DiaryComment> result) {

    }

}
