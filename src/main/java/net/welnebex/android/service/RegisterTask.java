/*
 * Registers a new user on a background thread by posting the user's JSON plus the client version
 * to the register method. A successful result is parsed into a fresh User and passed to
 * UM.saveNewUser in handleSuccess. A failed request makes the task return null.
 */
package net.welnebex.android.service;

import android.content.Context;
import android.util.Log;

import kankan.wheel.R;

import net.welnebex.android.WelneBex;
import net.welnebex.android.model.User;

import org.json.JSONException;
import org.json.JSONObject;

public class RegisterTask extends WelneBexAsyncTask<User, Integer, User> {
    
        private static final String REGISTER_USER_METHOD_NAME = "surveyanalytics.welnebex.register";
        private static final String TAG = "RegisterTask"; 
        
        public RegisterTask(Context context, IWelneBexAsyncTaskListener<User> handler) {
            super(context, handler);
        }
        
        @Override
        protected User doInBackground(User... param) {
            User registeredUser = null;
            Log.i(TAG, "RegisterTask.doInBackground");
            
            User user = param[0];
            RestResult result;
            JSONObject json = user.toJSONObj();
            try {
                // A failure to add the version is only logged, and registration still goes ahead.
                json.put("WelneBex-Client-Version", appVersion);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            
            String jsonString = json.toString();
            RestRequest request = new RestRequest();
            request.setAction(RestAction.POST);
            request.setPayload(jsonString);
            request.setObjectPath(REGISTER_USER_METHOD_NAME);

            result = request.getData(null);
            
            // A result is parsed only when it passes the base class check; otherwise
            // registeredUser stays null.
            if(checkNoErrors(result)) {
                registeredUser = new User();
                registeredUser.fromJSONObj(result.getResponse(), null);
            }
            
            return registeredUser;
        }

        @Override
        protected void handleSuccess(User result) {
            Log.i(TAG, "RegisterTask.handleSuccess");
            // Hands the parsed user to the user manager, the same step a successful login takes.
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
