/*
 * User.setLicense calls licenseChanged on each listener added through addLicenseChangedListner.
 */
package net.welnebex.android.model;

/**
 * Told when the user's license is replaced.
 */
public interface UserUpdatedListner {
	public void licenseChanged(WelneBexLicense license);
}
