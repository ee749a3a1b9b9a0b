/*
 * Screen offering several ways to invite friends, each reached through a public handler that takes
 * a View. Three handlers open dedicated invite screens (textual, address book,
 * InviteFacebookFriends); the fourth builds a plain-text send intent whose CC, subject and body
 * come from string resources looked up by name.
 */
package net.welnebex.android.ui;

import android.content.Intent;
import android.os.Bundle;

import com.markupartist.android.widget.ActionBar;

import kankan.wheel.R;

import net.welnebex.ResourceFinder;
import net.welnebex.android.WelneBex;
import net.welnebex.android.ui.invite.InviteContacts;
import net.welnebex.android.ui.invite.InviteFacebookFriends;
import net.welnebex.android.ui.invite.InviteTextual;

public class InviteFriends extends WelneBexActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.invite_friends);

		ActionBar actionbar = (ActionBar) findViewById(R.id.actionbar);
		actionbar.setTitle("Invite Friends");
		this.setHomeAction(actionbar);
		
		// The returned user is discarded.
		WelneBex.UM.getCurrentUser();
		
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	 //Invite Friends button
	 public void onInviteTextual(android.view.View target){
		 Intent intent = new Intent(this, InviteTextual.class); 
		 startActivity(intent);
	 }

	 // Invite Friends button
	 public void onInviteAddressBook(android.view.View target){
		 Intent intent = new Intent(this, InviteContacts.class); 
		 startActivity(intent);
	 }

	 // Invite Friends button
	 public void onInviteDirectly(android.view.View target){
		 // ACTION_SEND with type text/plain lets any app that accepts plain text handle it; the
		 // chooser lists them under the title "Send mail...".
		 Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
		 emailIntent.setType("text/plain");
		 
		 // EXTRA_CC takes a String array, so the single resource value is wrapped in one; each
		 // text is looked up by name in the smallbiz string class through ResourceFinder.
		 emailIntent.putExtra(android.content.Intent.EXTRA_CC, new String[]{getResources().getString(ResourceFinder.getResourceId(this, net.welnebex.android.ui.smallbiz.R.string.class, "invite_directMail_subscreen_cc"))});
		 emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT,getResources().getString(ResourceFinder.getResourceId(this, net.welnebex.android.ui.smallbiz.R.string.class, "invite_directMail_subscreen_subject")) );
		 emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, getResources().getString(ResourceFinder.getResourceId(this, net.welnebex.android.ui.smallbiz.R.string.class, "invite_directMail_subscreen_body")));
		 startActivity(Intent.createChooser(emailIntent, "Send mail..."));
	 }

	 // Invite Friends button
	 public void onInviteFacebookFreinds(android.view.View target){
		 Intent intent = new Intent(this, InviteFacebookFriends.class); 
		 startActivity(intent);
	 }
}
