/*
 * Discussions screen: inflates its layout, wires the home action, titles the action bar with the
 * forums string and adds the invite button to it.
 */
package net.welnebex.android.ui.forum;

import android.os.Bundle;

import com.markupartist.android.widget.ActionBar;

import kankan.wheel.R;

import net.welnebex.android.ui.WelneBexActivity;

/**
 * Discussions tab.
 */
public class Forums extends WelneBexActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.forums);

		ActionBar actionBar = (ActionBar) findViewById(R.id.actionbar);
		setHomeAction(actionBar);
		actionBar.setTitle(R.string.forums);
		addInviteButton(actionBar);
	}
}
