/*
 * Profile screen: inflates its layout, wires the action bar's home action through the base class
 * and titles the bar with the profile string.
 */
package net.welnebex.android.ui;

import android.os.Bundle;

import com.markupartist.android.widget.ActionBar;

import kankan.wheel.R;

/**
 * Profile tab.
 */
public class Profiles extends WelneBexActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.profiles);

		ActionBar actionBar = (ActionBar) findViewById(R.id.actionbar);
		setHomeAction(actionBar);
		actionBar.setTitle(R.string.profile);
	}
}
