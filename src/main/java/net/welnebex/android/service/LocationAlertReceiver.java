/*
 * Handles proximity broadcasts for location alerts. On entering a place it asks the server to
 * start the matching location survey and, if that succeeds, posts a notification that opens the
 * Surveys screen for the alert. A private preferences file records each alert key once its survey
 * has started, so later entering broadcasts for the same place and location survey do nothing.
 * Leaving broadcasts are ignored, and the server request runs synchronously inside onReceive.
 */
package net.welnebex.android.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.util.Log;

import kankan.wheel.R;

import net.welnebex.android.WelneBex;
import net.welnebex.android.model.LocationAlert;
import net.welnebex.android.model.User;
import net.welnebex.android.ui.Surveys;

import org.json.JSONException;
import org.json.JSONObject;

public class LocationAlertReceiver extends BroadcastReceiver {
    public static final String EXTRA_DISPLAYVALUE = "LocationAlertReceiver_DISPLAYVALUE";
    public static final String EXTRA_LOCATION_ID = "LocationAlertReceiver_EXTRA_LOCATION_ID";
    public static final String EXTRA_LOCATION_SURVEY_ID = "LocationAlertReceiver_EXTRA_LOCATION_SURVEY_ID";

    public static final String PREF_NAME_STARTED_LOCATION_SURVEYS="PREF_NAME_STARTED_LOCATION_SURVEYS";
    private static final String METHOD_NAME = "surveyanalytics.welnebex.startUserDefinedLocationSurvey";
    
    @Override
    public void onReceive(Context cntx, Intent intent) {
        Log.d("LocationAlert", "Got location alert");
        // A missing extra counts as leaving, so only an explicit entering broadcast triggers
        // anything.
        boolean isEntering = intent.getBooleanExtra(LocationManager.KEY_PROXIMITY_ENTERING, false);
        if (isEntering) {
            int placeID = intent.getIntExtra(EXTRA_LOCATION_ID, 0);
            // The survey ID is only passed through to the notification; the server request uses
            // the place and location survey IDs.
            long surveyId = intent.getLongExtra("LocationAlertReceiver_EXTRA_SURVEY_ID", 0L);
            long locationSurveyId = intent.getLongExtra(EXTRA_LOCATION_SURVEY_ID, 0L);
            String displayValue = intent.getStringExtra(EXTRA_DISPLAYVALUE);

            // A throwaway alert carrying just the two IDs is built only to obtain its unique key,
            // which indexes the preferences file.
            LocationAlert tempAlert = new LocationAlert();
            tempAlert.setId(placeID);
            tempAlert.setLocationSurveyID(locationSurveyId);
            String uniqueKeyForAlert = tempAlert.getUniqueKeyForAlert();

            SharedPreferences prefs = cntx.getSharedPreferences(PREF_NAME_STARTED_LOCATION_SURVEYS,
                                                                Context.MODE_PRIVATE);
            boolean alreadyHandledForTheSession = prefs.getBoolean(uniqueKeyForAlert, false);

            // The flag is written only after a successful start, so a failed request is retried on
            // the next entering broadcast.
            if (!alreadyHandledForTheSession) {
                // Trigger the location survey
                boolean alertStarted = startLocationSurvey(placeID, locationSurveyId);

                if (alertStarted) {
                    NotificationManager mgr=(NotificationManager)cntx.getSystemService(Context.NOTIFICATION_SERVICE);

                    Intent notificationIntent=new Intent(cntx, Surveys.class);
                    notificationIntent.putExtra("LocationAlertReceiver_EXTRA_SURVEY_ID", surveyId);
                    notificationIntent.putExtra("entering", isEntering);
                    notificationIntent.putExtra(Surveys.SURVEYS_ARE_LOCALIZED, false);
                    notificationIntent.putExtra(Surveys.SURVEYS_FOR_LOCATION_ALERT, true);

                    // placeID is both the request code and the notification ID, so each place gets
                    // its own notification; a second notify for place 7 replaces the first one for
                    // place 7.
                    PendingIntent pi=PendingIntent.getActivity(cntx, placeID, notificationIntent,
                                                               Intent.FLAG_ACTIVITY_NEW_TASK);

                    Notification note=new Notification(R.drawable.appicon,
                                                       String.format("Location survey: %s", displayValue),
                                                       System.currentTimeMillis());

                    note.setLatestEventInfo(cntx, String.format("Location survey: %s", displayValue),
                                            "Click to the take the survey now!", pi);
                    // Adds the default sound, and the auto-cancel flag removes the notification
                    // once it is tapped.
                    note.defaults |= Notification.DEFAULT_SOUND;
                    note.flags |= Notification.FLAG_AUTO_CANCEL;
                    mgr.notify(placeID, note);

                    SharedPreferences.Editor edt = prefs.edit();
                    edt.putBoolean(uniqueKeyForAlert, true);
                    edt.commit();
                }
            }
        }
    }

    /**
     * Posts the panel member, place and location survey IDs to the server and reports success when
     * the result carries no error. A JSONException while building the body is ignored, and the
     * request goes out with whatever fields were set.
     */
    public boolean startLocationSurvey(long placeID, long locationSurveyId) {
        User user = WelneBex.UM.getCurrentUser();
        JSONObject requestParamsJson = new JSONObject();

        try {
            requestParamsJson.put("panelMemberID", user.getPanelMemberID());
            requestParamsJson.put("placeID", placeID);
            requestParamsJson.put("locationSurveyID", locationSurveyId);
        } catch (JSONException e) {
        }

        String jsonString = requestParamsJson.toString();
        RestRequest request = new RestRequest();
        request.setAction(RestAction.POST);
        request.setPayload(jsonString);
        request.setObjectPath(METHOD_NAME);

        RestResult result = request.getData(null);
        return !result.hasError();
    }

    protected boolean checkNoErrors(RestResult result) {
        return (!result.hasError());
    }
}
