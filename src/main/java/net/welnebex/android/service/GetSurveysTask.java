/*
 * Loads the current user's surveys on a background thread, split into open surveys and history.
 * When the network is available it posts the panel member ID and client version to the server. It
 * adds latitude and longitude when the task is localized and the user has a location, and caches a
 * clean response on the SD card under the method name used. With no network, or on a server or
 * network error, the cached response from a plain fetch is parsed instead. The returned array
 * always has two lists, and they stay empty if nothing could be parsed.
 */
package net.welnebex.android.service;

import android.content.Context;
import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import kankan.wheel.R;

import net.welnebex.android.SDCardUtils;
import net.welnebex.android.Utils;
import net.welnebex.android.model.Survey;
import net.welnebex.android.model.User;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetSurveysTask extends WelneBexAsyncTask<User, Integer, List<Survey>[]> {
    public static final String GET_SURVEYS_METHOD_NAME          = "surveyanalytics.welnebex.surveys";
    private static final String GET_LOCALIZED_SURVEYS_METHOD_NAME= "surveyanalytics.welnebex.surveysNear";
    private static final String TAG = "GetSurveysTask";
    
    /**
     * Selects the location-based request; set it through setLocalized before the task runs, and it
     * only has an effect when the user has a location.
     */
    private boolean isLocalized = false;
    
    public GetSurveysTask(Context context, IWelneBexAsyncTaskListener<List<Survey>[]> handler) {
        super(context, handler);
        
    }
    
    @Override
    protected List<Survey>[] doInBackground(User... param) {
        Log.i(TAG, "GetSurveysTask.doInBackground");
        
        // Index 0 holds open surveys and index 1 history; both start as empty lists so they are
        // not null when every source fails.
        List<Survey> surveys[] = (List<Survey>[]) new List[2];
        surveys[0] = new ArrayList<Survey>();
        surveys[1] = new ArrayList<Survey>();
        
        RestResult result;
        JSONObject responseJson = null;
        
        String methodName = null;
        
        boolean shouldReadLocalData = false;
        
        // even if we aren't able to get the data from the server, consult the local
        // resources
        if (!Utils.isNetworkAvailable()) {
            shouldReadLocalData = true;
        } else {
        
            User u = param[0];
            JSONObject requestParamsJson = new JSONObject();
            
            try {
                requestParamsJson.put("panelMemberID", u.getPanelMemberID());
                requestParamsJson.put("WelneBex-Client-Version", appVersion);
    
                // depending on whether we are localized or not, the method 
                // name shall be set accordingly
                if (u.getLocation() != null && isLocalized) {
                    // Reached only when the task is localized and the user has a location;
                    // otherwise the plain method is used without coordinates.
                    methodName = GET_LOCALIZED_SURVEYS_METHOD_NAME;
                    requestParamsJson.put("latitude", u.getLocation().getLatitude());
                    requestParamsJson.put("longitude", u.getLocation().getLongitude());
                } else {
                    methodName = GET_SURVEYS_METHOD_NAME;
                }
                
            } catch (JSONException e) {
                // If a put fails the plain method is used, though any fields already added stay in
                // the payload.
                methodName = GET_SURVEYS_METHOD_NAME;
                e.printStackTrace();
            }
            
            String jsonString = requestParamsJson.toString();
            RestRequest request = new RestRequest();
            request.setAction(RestAction.POST);
            request.setPayload(jsonString);
            request.setObjectPath(methodName);
    
            result = request.getData(null);
            
            // Location updates end once a request has gone out with a location; stopService also
            // clears the user's location, so the next fetch is sent without coordinates unless a
            // new fix arrives.
            if (u.getLocation() != null) {
                LocationReceiver.stopService();
            }
        
            // Only server or network errors fall back to the cache; any other failed result leaves
            // responseJson null and the task returns two empty lists.
            if (result.hasServerOrNetError()) {
                // set the flag to read local data
                shouldReadLocalData = true;
            } else if (checkNoErrors(result)) {
                responseJson = result.getResponse();
                // Cached by method name, so localized and plain responses are written to separate
                // files.
                SDCardUtils.saveToSdcard(this.context, responseJson.toString(), 
                        "GET_JSON_DIR", methodName);
            }
        }
        
        // either network was not available or some network error occurred
        // either way this is the place at which we try to read from the local
        // data file
        if (shouldReadLocalData) {
            try {
                // Always reads the file written by a plain fetch.
                String jsonText = SDCardUtils.readAsText(this.context, "GET_JSON_DIR", 
                        GET_SURVEYS_METHOD_NAME);
                responseJson = new JSONObject(jsonText);
            } catch (IOException e) {
                this.setErrorMessage(this.context.getString(R.string.local_data_not_available));
                e.printStackTrace();
            } catch (JSONException e) {
                this.setErrorMessage(this.context.getString(R.string.local_data_not_available));
                e.printStackTrace();
            }
        } 
        
        if (!this.hasError() && responseJson != null && responseJson.has("surveys")) {
            try {
                JSONArray surveysArray = responseJson.getJSONArray("surveys");
                surveys[0] = Survey.fromJSONArray(surveysArray, "surveys");
                // If history is missing, getJSONArray throws after the open surveys are already
                // stored, so the result has open surveys and an empty history list.
                JSONArray historySurveysArray = responseJson.getJSONArray("history");
                surveys[1] = Survey.fromJSONArray(historySurveysArray, "history", true);
            } catch (JSONException e) {
                Log.e(TAG, e.toString());
            }
        }
        return surveys;
    }

    @Override
    protected void handleSuccess(List<Survey>[] result) {
        Log.i(TAG, "GetSurveysTask.handleSuccess");

    }

    @Override
    protected void handleError(List<Survey>[] result) {
        

    }

    @Override
    protected int getProgressMessageId() {
        return R.string.progress_loading_surveys;
    }

    public void setLocalized(boolean isLocalized) {
        this.isLocalized = isLocalized;
    }
    
    public boolean isLocalized() {
        return isLocalized;
    }

}
