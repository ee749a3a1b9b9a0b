/*
 * Saves a list of profile answers by building one JSON request that holds the panel member id, the
 * client version and a "responses" array. With a network, the request is posted right away. If
 * there is no network, or the post returns a server or network error, it is merged into a request
 * file queued on the SD card. The cached copy of the fetched profile is then updated with the new
 * values. The task always returns null and reports problems only through setErrorMessage.
 */
package net.welnebex.android.service;

import android.content.Context;
import android.util.Log;

import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import kankan.wheel.R;

import net.welnebex.android.SDCardUtils;
import net.welnebex.android.WelneBex;
import net.welnebex.android.Utils;
import net.welnebex.android.model.Profile;
import net.welnebex.android.model.User;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SubmitProfileAsyncTask extends
        WelneBexAsyncTask<List<Profile>, Integer, Void> {

    private static final String TAG = "SubmitProfileAsyncTask";

    private static final String METHOD_NAME = "surveyanalytics.welnebex.postProfile";

    public SubmitProfileAsyncTask(final Context context,
            final IWelneBexAsyncTaskListener<Void> listener) {
        super(context, listener);
    }

    @Override
    protected Void doInBackground(List<Profile>... data) {
    	Log.i(TAG,"doInBackground");
        List<Profile> profiles = data[0];
        User user = WelneBex.UM.getCurrentUser();
        JSONObject postJson = new JSONObject();
        String payload;
        // Maps each profile id to its current value, including profiles later left out of the
        // payload. It is read only after a request has been queued, to patch the locally cached
        // profile.
        HashMap<Long, String> curValues = new HashMap<Long, String>();
        try {
            postJson.put("panelMemberID", user.getPanelMemberID());
            postJson.put("WelneBex-Client-Version", appVersion);

            JSONArray jsonResponses = new JSONArray();
            for (int ii = 0; ii < profiles.size(); ii++) {
                Profile profile = profiles.get(ii);
                curValues.put(profile.getId(), profile.getValue());
                JSONObject jsonResp = null;
                // Text profiles send their value as "text" and carry no answer id.
                if (profile.isTextType()) {
                    jsonResp = new JSONObject();
                    jsonResp.put("profileID", profile.getId());
                    jsonResp.put("text", profile.getValue());
                    if (jsonResp.has("profileID")) {
                        jsonResponses.put(jsonResp);
                    }
                    continue;
                }

                List<Long> ansListIds = profile.getResponse().getAnswerIds();
                // A choice profile with no selected answers is left out of the payload. Its value
                // still enters curValues.
                if (ansListIds == null || ansListIds.size() <= 0) {
                    continue;
                }
                jsonResp = new JSONObject();
                jsonResp.put("profileID", profile.getId());
                jsonResp.put("text", "");

                // Example: answer ids [4, 7] are sent as "answerID":[4,7], while a single [4] is
                // sent as the plain number "answerID":4.
                if (ansListIds.size() > 1) {
                    JSONArray jsonAnsIds = new JSONArray();
                    for (long ansID : ansListIds) {
                        jsonAnsIds.put(ansID);
                    }
                    jsonResp.put("answerID", jsonAnsIds);
                } else {
                    jsonResp.put("answerID", ansListIds.get(0));
                }
                if (jsonResp.has("profileID")) {
                    jsonResponses.put(jsonResp);
                }
            }

            postJson.put("responses", jsonResponses);

        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }

        payload = postJson.toString();
        // submit directly when the network is available, otherwise
        // queue the request on the sdcard
        boolean saveResponseToSdCard = false;
        if (Utils.isNetworkAvailable()) {
            RestRequest rr = new RestRequest();
            rr.setAction(RestAction.POST);
            rr.setPayload(payload);
            rr.setObjectPath(METHOD_NAME);
            RestResult res = rr.getData(null);
            // Only a server or network error queues the request. Any other result goes to
            // checkNoErrors and is not kept for retry.
            if (res.hasServerOrNetError()) {
                // if response has error - save to sdcard
                saveResponseToSdCard = true;
            } else {
                checkNoErrors(res);
            }

        } else {
            saveResponseToSdCard = true;
        }

        // save request on sdcard
        if (saveResponseToSdCard) {
            try {
                // merge the new profile responses into the already queued
                // profile responses: a queued profile answered again is replaced
                String profResp = SDCardUtils.readAsText(context,
                        "SUBMIT_JSON_DIR", METHOD_NAME);
                // If reading or parsing the queued file fails, the exception is only logged. The
                // payload then stays the new request alone and replaces the queued file when
                // saved.
                JSONObject jsonProfResp = new JSONObject(profResp);
                JSONArray existingResp = jsonProfResp
                        .getJSONArray("responses");
                JSONArray newArr = postJson.getJSONArray("responses");
                HashSet<Long> newProfIDs = new HashSet<Long>();
                for (int ii = 0; ii < newArr.length(); ii++) {
                    newProfIDs.add(newArr.getJSONObject(ii).getLong("profileID"));
                }
                // Example: queued ids {1, 2} and new ids {2, 3} give the entries 2 and 3 first,
                // then the queued 1. The queued entry for 2 is dropped in favour of the new one.
                for (int ii = 0; ii < existingResp.length(); ii++) {
                    JSONObject curProf = existingResp.getJSONObject(ii);
                    if (!newProfIDs.contains(curProf.getLong("profileID"))) {
                        newArr.put(curProf);
                    }
                }
                jsonProfResp.put("responses", newArr);
                payload = jsonProfResp.toString();

            } catch (IOException e1) {
                e1.printStackTrace();
            } catch (JSONException e1) {
                e1.printStackTrace();
            }
            if (!SDCardUtils.saveToSdcard(context, payload,
                    "SUBMIT_JSON_DIR", METHOD_NAME)) {
                // When the save fails, the cached profile is left unchanged.
                setErrorMessage("Couldn't save the response to sdcard");
            } else {
                // update existing profile if exists locally
                try {
                    // get existing profile
                    String profJson = SDCardUtils.readAsText(context,
                            "GET_JSON_DIR", "surveyanalytics.welnebex.getProfile");
                    JSONObject jsonObject = new JSONObject(profJson);
                    JSONArray cachedProfiles = jsonObject.getJSONArray("profile");
                    // Each cached entry is parsed only to learn its id. A new value is written
                    // into that entry's raw "value" key, so its other fields are kept. Example:
                    // curValues {5: "blue"} sets "value" to "blue" on the cached profile with id
                    // 5.
                    for (int ii = 0; ii < cachedProfiles.length(); ii++) {
                        JSONObject curProf = cachedProfiles.getJSONObject(ii);
                        Profile profile = new Profile();
                        profile.fromJSONObj(curProf, "");
                        String newVal = curValues.get(profile.getId());
                        if (newVal != null) {
                            curProf.put("value", newVal);
                        }
                    }
                    SDCardUtils.saveToSdcard(context, jsonObject.toString(),
                            "GET_JSON_DIR", "surveyanalytics.welnebex.getProfile");
                } catch (IOException e) {
                    e.printStackTrace();
                    // This error is reported even though the request itself is already queued.
                    setErrorMessage(context
                            .getString(R.string.unable_to_store_response_locally));
                } catch (JSONException e) {
                    e.printStackTrace();
                    setErrorMessage(context
                            .getString(R.string.unable_to_store_response_locally));
                }

            }
        }
        return null;
    }

    @Override
    protected int getProgressMessageId() {
        return R.string.progress_saving_profile;
    }

    @Override
    protected void handleSuccess(final Void result) {
    	Log.i(TAG,"SubmitProfileAsyncTask.handleSuccess");
    }

	@Override
	protected void handleError(Void result) {
		
	}
}
