/*
 * Contacts invite screen: inflates its layout, wires the action bar's home action through the base
 * class and titles the bar with the from-contacts subscreen string.
 */
package net.welnebex.android.ui.invite;

import android.os.Bundle;

import com.markupartist.android.widget.ActionBar;

import kankan.wheel.R;

import net.welnebex.android.ui.WelneBexActivity;

/**
 * Invite-from-contacts screen, opened from InviteFriends.
 */
public class InviteContacts extends WelneBexActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.invite_friends_contacts);

		ActionBar actionBar = (ActionBar) findViewById(R.id.actionbar);
		setHomeAction(actionBar);
		actionBar.setTitle(R.string.invite_fromContacts_subscreen_title);
	}
}
