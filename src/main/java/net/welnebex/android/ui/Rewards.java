/*
 * Rewards screen: inflates its layout, wires the home action, titles the action bar with the
 * rewards string and adds the badges button to it.
 */
package net.welnebex.android.ui;

import android.os.Bundle;

import com.markupartist.android.widget.ActionBar;

import kankan.wheel.R;

/**
 * Rewards tab and action-bar target.
 */
public class Rewards extends WelneBexActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.rewards);

		ActionBar actionBar = (ActionBar) findViewById(R.id.actionbar);
		setHomeAction(actionBar);
		actionBar.setTitle(R.string.rewards);
		addBadgesButton(actionBar);
	}
}
