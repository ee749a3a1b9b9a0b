/*
 * Callback through which C2DMReceiver hands a pushed survey, with its title and body, to the
 * screen in front instead of posting a notification.
 */
package net.welnebex.android.service;

import net.welnebex.android.model.Survey;

/**
 * A screen that can show a pushed survey to the user.
 */
public interface IPushNotified {
	public void surveyNotification(String body, String title, Survey survey);
}
