/*
 * Account-selection screen for push messages: inflates its layout, wires the home action and
 * titles the action bar with the account-selection string.
 */
package net.welnebex.android.ui;

import android.os.Bundle;

import com.markupartist.android.widget.ActionBar;

import kankan.wheel.R;

/**
 * Screen for choosing the account push messages use. It has no options menu (see WelneBexActivity).
 */
public class GoogleAccountSetup extends WelneBexActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.select_account);

		ActionBar actionBar = (ActionBar) findViewById(R.id.actionbar);
		setHomeAction(actionBar);
		actionBar.setTitle(R.string.pushnotif_select_account);
	}
}
