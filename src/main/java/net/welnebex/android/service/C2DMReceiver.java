/*
 * Handles the two push broadcasts. A registration id is sent to the server unless DeviceRegistrar
 * reports it already sent. A message with survey JSON is parsed into a Survey and given to the
 * screen registered through setLastActivity. Otherwise a notification that opens Surveys is
 * posted. The screen is held in a static field because each broadcast gets a new receiver
 * instance.
 */
package net.welnebex.android.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import kankan.wheel.R;

import net.welnebex.android.DeviceRegistrar;
import net.welnebex.android.model.Survey;
import net.welnebex.android.ui.Surveys;

/**
 * Push receiver. A registration is sent to the server through DeviceRegistrar. A message
 * (extras: title, message, and survey = the survey JSON) goes to the screen in front, or becomes a
 * notification when no screen is in front or the message has no survey.
 */
public class C2DMReceiver extends BroadcastReceiver {

	private static final String REGISTRATION_ACTION = "com.google.android.c2dm.intent.REGISTRATION";
	private static final String RECEIVE_ACTION = "com.google.android.c2dm.intent.RECEIVE";

	/**
	 * The system makes a new receiver per broadcast, so the screen in front is kept for all of
	 * them, through the one instance screens talk to.
	 */
	private static final C2DMReceiver service = new C2DMReceiver();
	private static IPushNotified lastActivity;

	public static C2DMReceiver getService() {
		return service;
	}

	/**
	 * The screen that shows pushed surveys, or null when none is in front.
	 */
	public void setLastActivity(IPushNotified activity) {
		lastActivity = activity;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		if (REGISTRATION_ACTION.equals(intent.getAction())) {
			String registrationId = intent.getStringExtra("registration_id");
			// A registration broadcast without an id is skipped, and a token the server already
			// has isn't sent again.
			if (registrationId != null && !DeviceRegistrar.isPushTokenSentToServer(context)) {
				DeviceRegistrar.registerWithServer(context, registrationId);
			}
		} else if (RECEIVE_ACTION.equals(intent.getAction())) {
			onMessage(context, intent);
		}
	}

	private void onMessage(Context context, Intent intent) {
		String title = intent.getStringExtra("title");
		String body = intent.getStringExtra("message");
		String surveyJson = intent.getStringExtra("survey");
		Survey survey = null;
		if (surveyJson != null) {
			survey = new Survey();
			survey.fromJSON(surveyJson, "survey");
		}

		// A message without a survey always becomes a notification, even when a screen is in
		// front.
		if (survey != null && lastActivity != null) {
			lastActivity.surveyNotification(body, title, survey);
			return;
		}

		// The notification opens Surveys; with a survey it opens that survey straight away, as a
		// location alert does.
		Intent notificationIntent = new Intent(context, Surveys.class);
		// Messages without a survey share id 0, so each replaces the previous one. A survey
		// message uses the survey ID cast to int as both notification id and request code; for
		// example, survey 42 gets its own notification 42, and FLAG_UPDATE_CURRENT refreshes the
		// extras if its PendingIntent already exists.
		int notificationId = 0;
		if (survey != null) {
			notificationId = (int) survey.getSurveyID();
			notificationIntent.putExtra(Surveys.SURVEYS_FOR_LOCATION_ALERT, true);
			notificationIntent.putExtra(Surveys.EXTRA_SURVEY_ID, survey.getSurveyID());
		}
		// The activity is started from outside any existing task, so it needs a task of its own.
		notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		PendingIntent pi = PendingIntent.getActivity(context, notificationId, notificationIntent,
				PendingIntent.FLAG_UPDATE_CURRENT);

		// The title is also the ticker text shown when the notification arrives.
		Notification note = new Notification(R.drawable.appicon, title, System.currentTimeMillis());
		note.setLatestEventInfo(context, title, body, pi);
		note.defaults |= Notification.DEFAULT_SOUND;
		// Auto-cancel removes the notification once it is tapped.
		note.flags |= Notification.FLAG_AUTO_CANCEL;
		NotificationManager mgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		mgr.notify(notificationId, note);
	}
}
