/*
 * Tests the invite menu and the friend-invite screen. startedFrom() clicks a button and reports
 * which activity it started. openWithFriends() waits in real time for the friend list, because the
 * graph call that loads it completes outside the main looper. The invite flow is: check friends,
 * press Next to switch to the message panel, then press Invite. The tests then read the wall posts
 * and invites the stub server stored, or check the refusal message when nothing was checked.
 */
package net.welnebex.android.ui.invite;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;

import kankan.wheel.R;

import net.welnebex.android.AppTestBase;
import net.welnebex.android.ui.InviteFriends;
import net.welnebex.android.ui.forum.Forums;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/**
 * The invite menu, opened from the Discussions tab, and Facebook invites through the Facebook stand-in, whose graph calls reach the
 * stub server's /graph (the seed's friends Alex Rivera, Sam Chen and Jordan Lee).
 */
public class InviteFacebookFriendsTest extends AppTestBase {

	private static String startedFrom(InviteFriends menu, View button) {
		button.performClick();
		// getNextStartedActivity removes the entry it returns, so each call reports the activity
		// that this click started.
		return shadowOf(menu).getNextStartedActivity().getComponent().getClassName();
	}

	/** Opens the Facebook screen from the menu and waits for the friend list the graph call loads. */
	private InviteFacebookFriends openWithFriends() throws Exception {
		signInPanelist();
		InviteFriends menu = Robolectric.buildActivity(InviteFriends.class).setup().get();
		menu.findViewById(R.id.inviteFacebookFriends).performClick();
		Intent toFacebook = shadowOf(menu).getNextStartedActivity();
		InviteFacebookFriends screen = Robolectric.buildActivity(InviteFacebookFriends.class, toFacebook).setup().get();
		ListView friends = screen.findViewById(R.id.lstFriends);
		// Sleeps 20 ms and idles, over and over, until the adapter is set or 10 s have passed. If
		// time runs out, getAdapter() stays null and the count check below fails.
		for (long end = System.currentTimeMillis() + 10000; friends.getAdapter() == null && System.currentTimeMillis() < end;) {
			Thread.sleep(20);
			idle();
		}
		assertEquals(3, friends.getAdapter().getCount());
		return screen;
	}

	@Test
	public void theMenuOpensEachWayToInvite() throws Exception {
		signInPanelist();
		// The Discussions tab's action bar opens the menu.
		Forums forums = Robolectric.buildActivity(Forums.class).setup().get();
		((ViewGroup) forums.findViewById(R.id.actionbar_actions)).getChildAt(0).findViewById(R.id.actionbar_item).performClick();
		InviteFriends menu = Robolectric.buildActivity(InviteFriends.class, shadowOf(forums).getNextStartedActivity()).setup().get();
		View contacts = menu.findViewById(R.id.inviteContacts);
		ViewGroup buttons = (ViewGroup) contacts.getParent();
		// The button just before the contacts button, in the same parent, starts InviteTextual.
		assertEquals(InviteTextual.class.getName(), startedFrom(menu, buttons.getChildAt(buttons.indexOfChild(contacts) - 1)));
		assertEquals(InviteContacts.class.getName(), startedFrom(menu, contacts));
		assertEquals(InviteFacebookFriends.class.getName(), startedFrom(menu, menu.findViewById(R.id.inviteFacebookFriends)));

		// Direct mail wraps an ACTION_SEND intent in a chooser. Its CC address, subject and body
		// come from the brand's string resources.
		menu.findViewById(R.id.inviteDirectMail).performClick();
		Intent chooser = shadowOf(menu).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		// The brand's own strings (suffix smallbiz), found by ResourceFinder.
		assertArrayEquals(new String[] {"invites@smallbiz.example"}, mail.getStringArrayExtra(Intent.EXTRA_CC));
		assertEquals("Join me on Small Biz Panel", mail.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals("I take short surveys on Small Biz Panel. Join me!", mail.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void twoSelectedFriendsAreInvitedAndTheServerHoldsBoth() throws Exception {
		InviteFacebookFriends screen = openWithFriends();
		ListView friends = screen.findViewById(R.id.lstFriends);
		for (int i : new int[] {0, 2}) {
			((CheckBox) friends.getAdapter().getView(i, null, friends).findViewById(R.id.chkFriend)).setChecked(true);
		}
		screen.findViewById(R.id.fbInviteNext).performClick();
		// Next swaps the friend list for the message panel.
		assertEquals(View.VISIBLE, screen.findViewById(R.id.pnlFbMessage).getVisibility());
		assertEquals(View.GONE, screen.findViewById(R.id.pnlFriendsList).getVisibility());
		screen.findViewById(R.id.inviteBtn).performClick();
		idle();

		// One wall post per checked friend, in list order, addressed to the ids of rows 0 and 2.
		JSONArray posts = serverState("wallPosts");
		assertEquals(2, posts.length());
		assertEquals("100001", posts.getJSONObject(0).getString("to"));
		assertEquals("100003", posts.getJSONObject(1).getString("to"));
		// Each invite records the friend's name and the inviting panel member's id.
		JSONArray invites = serverState("invites");
		assertEquals(2, invites.length());
		assertEquals("Alex Rivera", invites.getJSONObject(0).getString("name"));
		assertEquals("Jordan Lee", invites.getJSONObject(1).getString("name"));
		assertEquals(1001, invites.getJSONObject(0).getLong("panelMemberID"));
		assertTrue(screen.isFinishing());
	}

	@Test
	@Config(qualifiers = "h160dp") // a screen with room for fewer rows than friends
	public void allFriendsCheckedAreInvitedEvenThoseWhoseRowsWereNeverShown() throws Exception {
		InviteFacebookFriends screen = openWithFriends();
		((CheckBox) screen.findViewById(R.id.chkAllFriends)).setChecked(true);
		screen.findViewById(R.id.fbInviteNext).performClick();
		screen.findViewById(R.id.inviteBtn).performClick();
		idle();
		assertEquals(3, serverState("wallPosts").length());
	}

	@Test
	public void invitingWithNoneSelectedOnlyShowsItsMessage() throws Exception {
		// With nothing checked, Invite only shows a message; nothing is stored and the screen
		// stays open.
		InviteFacebookFriends screen = openWithFriends();
		screen.findViewById(R.id.fbInviteNext).performClick();
		screen.findViewById(R.id.inviteBtn).performClick();
		idle();
		assertEquals("Please select friends to send invitation.", ShadowToast.getTextOfLatestToast());
		assertEquals(0, serverState("wallPosts").length());
		assertEquals(0, serverState("invites").length());
		assertFalse(screen.isFinishing());
	}
}
