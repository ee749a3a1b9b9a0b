/*
 * Address-list invite screen: inflates its layout, wires the action bar's home action through the
 * base class and titles the bar with the textual-list subscreen string.
 */
package net.welnebex.android.ui.invite;

import android.os.Bundle;

import com.markupartist.android.widget.ActionBar;

import kankan.wheel.R;

import net.welnebex.android.ui.WelneBexActivity;

/**
 * Invite-by-address-list screen, opened from InviteFriends.
 */
public class InviteTextual extends WelneBexActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.invite_friends_textual);

		ActionBar actionBar = (ActionBar) findViewById(R.id.actionbar);
		setHomeAction(actionBar);
		actionBar.setTitle(R.string.invite_textualLst_subscreen_title);
	}
}
