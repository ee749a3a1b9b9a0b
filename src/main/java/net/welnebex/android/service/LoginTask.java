/*
 * Logs a user in on a background thread by posting the user's JSON plus the client version to the
 * login method. A successful response is parsed into a new User, which handleSuccess passes to
 * UM.saveNewUser. A failed request makes the task return null.
 */
package net.welnebex.android.service;

import android.content.Context;
import android.util.Log;

import kankan.wheel.R;

import net.welnebex.android.WelneBex;
import net.welnebex.android.model.User;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginTask extends WelneBexAsyncTask<User, Integer, User> {
      
        private static final String LOGIN_USER_METHOD_NAME = "surveyanalytics.welnebex.login";
        private static final String TAG = "LoginTask"; 
        
        public LoginTask(Context context, IWelneBexAsyncTaskListener<User> handler) {
            super(context, handler);
        }
        
        @Override
        protected User doInBackground(User... param) {
            User loginUser = null;
            
            Log.i(TAG, "LoginTask.doInBackground");
            
            User user = param[0];
            RestResult result;
            JSONObject json = user.toJSONObj();
            try {
                // If the version cannot be added, the login is still sent without it.
                json.put("WelneBex-Client-Version", appVersion);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            
            String jsonString = json.toString();
            RestRequest request = new RestRequest();
            request.setAction(RestAction.POST);
            request.setPayload(jsonString);
            request.setObjectPath(LOGIN_USER_METHOD_NAME);

            result = request.getData(null);
            
            if (checkNoErrors(result)) {
                // The response fills a fresh User, and the input user is left unchanged here.
                loginUser = new User();
                loginUser.fromJSONObj(result.getResponse(), null);
            }
            return loginUser;
        }

        @Override
        protected void handleSuccess(User result) {
            Log.i(TAG, "LoginTask.handleSuccess");
            WelneBex.UM.saveNewUser(result);
        }

        @Override
        protected void handleError(User result) {
        }

        @Override
        protected int getProgressMessageId() {
            return R.string.progress_signingup;
        }

    }
