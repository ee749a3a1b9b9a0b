/*
 * Stand-in for the Facebook Android SDK's com.facebook.android.DialogError (a failure of the
 * sign-in dialog), which no registry serves.
 */
package com.facebook.android;

/**
 * Has no message, error code or failing URL, unlike the SDK class, which takes all three.
 */
public class DialogError extends Throwable {
	private static final long serialVersionUID = 1L;
}
