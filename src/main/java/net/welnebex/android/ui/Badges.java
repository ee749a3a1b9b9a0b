/*
 * Badges screen: inflates its layout and wires the action bar's home action, leaving the bar's
 * title as the layout or theme sets it.
 */
package net.welnebex.android.ui;

import android.os.Bundle;

import com.markupartist.android.widget.ActionBar;

import kankan.wheel.R;

/**
 * Badges action-bar target.
 */
public class Badges extends WelneBexActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.badges);

		ActionBar actionBar = (ActionBar) findViewById(R.id.actionbar);
		setHomeAction(actionBar);
	}
}
