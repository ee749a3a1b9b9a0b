/*
 * Profile-update prompt screen: inflates its layout, wires the home action on its own action bar
 * id and titles the bar with the profile string.
 */
package net.welnebex.android.ui;

import android.os.Bundle;

import com.markupartist.android.widget.ActionBar;

import kankan.wheel.R;

/**
 * Asks the user to update the profile; Home starts it once when the brand's req_profile_upd says so.
 */
public class RequestProfileUpdate extends WelneBexActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.request_profile_update);

		ActionBar actionBar = (ActionBar) findViewById(R.id.reqProfileUpdActionbar);
		setHomeAction(actionBar);
		actionBar.setTitle(R.string.profile);
	}
}
