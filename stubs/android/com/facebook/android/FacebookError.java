/*
 * Stand-in for the Facebook Android SDK's com.facebook.android.FacebookError (an error the graph
 * API reported), which no registry serves.
 */
package com.facebook.android;

/**
 * Has no message, error type or code, unlike the SDK class.
 */
public class FacebookError extends RuntimeException {
	private static final long serialVersionUID = 1L;
}
