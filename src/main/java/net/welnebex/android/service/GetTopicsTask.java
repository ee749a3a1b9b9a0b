/*
 * Fetches forum topics for a user by posting the panel member ID to the topics method and turning
 * the response's topics array into ForumTopic objects. The result is null only when the request
 * body cannot be built. A failed request, a response without topics, or a parse error yields an
 * empty list instead.
 */
package net.welnebex.android.service;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import kankan.wheel.R;

import net.welnebex.android.model.ForumTopic;
import net.welnebex.android.model.User;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetTopicsTask extends WelneBexAsyncTask<User, Integer, List<ForumTopic>> {
    
    private static final String TAG = "GetTopicsTask"; 
    
    private static final String GET_TOPICS_METHOD_NAME="surveyanalytics.welnebex.getTopics";
    private static final String TOPICS_KEY            ="topics";
    
    public GetTopicsTask(Context context, IWelneBexAsyncTaskListener<List<ForumTopic>> handler) {
        super(context, handler);
        
    }
    
    @Override
    protected List<ForumTopic> doInBackground(User... param) {
        User u = param[0];
        RestResult result;
        List<ForumTopic> topics = null;
        JSONObject requestParamsJson;
            
        requestParamsJson = new JSONObject();
        
        try {
            requestParamsJson.put("panelMemberID", u.getPanelMemberID());
        } catch (JSONException e) {
            e.printStackTrace();
            // Returns null here, before any request is made; this is the only path on which the
            // caller gets no list.
            return topics;
        }
        
        String jsonString = requestParamsJson.toString();
        RestRequest request = new RestRequest();
        request.setAction(RestAction.POST);
        request.setPayload(jsonString);
        request.setObjectPath(GET_TOPICS_METHOD_NAME);

        result = request.getData(null);
        // Set before the checks so that a failed request or a missing key still returns an empty
        // list.
        topics = new ArrayList<ForumTopic>();
        if (checkNoErrors(result)) {
            JSONObject jsonObj = result.getResponse();
            if (jsonObj != null && jsonObj.has(TOPICS_KEY)) {
                try {
                    // If reading or parsing the array throws, the exception is swallowed and the
                    // empty list is returned.
                    JSONArray array = jsonObj.getJSONArray(TOPICS_KEY);
                    topics = ForumTopic.fromJSONArray(array);
                } catch (JSONException e) {
                }        
            }
        }         
        return topics;
    }

    @Override
    protected int getProgressMessageId() {
        return R.string.progress_loading_topics;
    }

    @Override
    protected void handleSuccess(List<ForumTopic> result) {
    }

    @Override
    protected void handleError(List<ForumTopic> result) {
    }

}
