/*
 * Checks what the Surveys screen lists, where its rows and panel footer lead, and that it falls
 * back to the last fetched list when offline. TakeSurveyTest's helpers are reused: settle lets
 * loading finish, listed reads the survey ids of a group, and click opens a row. Each test builds
 * fresh Surveys activities against the test server, and the second test also turns connectivity
 * off and stops the server. It does this to prove the list comes from what an earlier online fetch
 * saved.
 */
package net.welnebex.android.ui;

import static net.welnebex.android.ui.TakeSurveyTest.click;
import static net.welnebex.android.ui.TakeSurveyTest.listed;
import static net.welnebex.android.ui.TakeSurveyTest.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.webkit.WebView;
import android.widget.ExpandableListView;
import android.widget.TextView;

import java.util.Arrays;
import java.util.Collections;

import kankan.wheel.R;

import net.welnebex.android.AppTestBase;
import net.welnebex.android.WelneBex;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

public class SurveysTest extends AppTestBase {

	/**
	 * Returns the text of the TextView with that id under root.
	 */
	private static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	@Test
	public void listsAvailableAndCompletedSurveysWithThePrimaryPanelFooter() throws Exception {
		signInPanelist();
		ActivityController<Surveys> c = Robolectric.buildActivity(Surveys.class).setup();
		Surveys s = c.get();
		settle();
		ExpandableListView list = s.findViewById(R.id.ListView01);
		assertEquals("Available surveys", text(list.getChildAt(0), R.id.surveyGroup));
		assertEquals("Everyday shopping", text(list.getChildAt(1), R.id.surveyHeader));
		// Group 0 holds available surveys 101, 102 and 106, and group 1 holds completed survey
		// 103.
		assertEquals(Arrays.asList(101L, 102L, 106L), listed(s, 0));
		assertEquals(Arrays.asList(103L), listed(s, 1));
		// On a first visit only the available group starts expanded.
		assertTrue(list.isGroupExpanded(0));
		assertFalse(list.isGroupExpanded(1));
		View footer = s.findViewById(R.id.primaryPanelFooter);
		assertEquals(View.VISIBLE, footer.getVisibility());
		assertEquals("Neighbourhood Shoppers", text(footer, R.id.panelHeader));
		assertEquals("Our main shopper panel", text(footer, R.id.panelSubtitle));

		footer.performClick();
		// The footer opens PanelDetail for the primary panel, whose action bar title is the panel
		// name.
		PanelDetail panel = Robolectric.buildActivity(PanelDetail.class, shadowOf(s).getNextStartedActivity()).setup().get();
		assertEquals("Neighbourhood Shoppers", text(panel.getWindow().getDecorView(), com.markupartist.android.widget.actionbar.R.id.actionbar_title));

		// a completed survey opens its report; one with a section the app can't show opens the web survey
		list.expandGroup(1);
		// Group 0 is collapsed so that group 1's rows are the ones clicked.
		list.collapseGroup(0);
		click(s, 1, 103);
		// A completed survey opens its report URL directly.
		assertEquals("https://panel.example/reports/103", shadowOf(s).getNextStartedActivity().getDataString());
		list.expandGroup(0);
		click(s, 0, 106);
		Intent web = shadowOf(s).getNextStartedActivity();
		assertEquals(WebViewActivity.class.getName(), web.getComponent().getClassName());
		WebViewActivity page = Robolectric.buildActivity(WebViewActivity.class, web).setup().get();
		// Survey 106 has a section the app cannot render, so WebViewActivity loads the survey's
		// web address.
		assertEquals("https://panel.example/s/106", shadowOf(page.<WebView>findViewById(R.id.wvTakeSurvey)).getLastLoadedUrl());

		// the groups' open state is kept for the next visit
		list.collapseGroup(0);
		// Destroying the screen saves the collapsed group 0 and the expanded group 1, and a new
		// Surveys restores both.
		c.pause().stop().destroy();
		ExpandableListView again = Robolectric.buildActivity(Surveys.class).setup().get().findViewById(R.id.ListView01);
		settle();
		assertFalse(again.isGroupExpanded(0));
		assertTrue(again.isGroupExpanded(1));
	}

	@Test
	public void offlineTheLastListFetchedIsShown() throws Exception {
		signInPanelist();
		ConnectivityManager cm = (ConnectivityManager) WelneBex.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo network = cm.getActiveNetworkInfo();
		// Without an active network and with nothing saved yet, the screen toasts and lists
		// nothing.
		shadowOf(cm).setActiveNetworkInfo(null);
		Surveys first = Robolectric.buildActivity(Surveys.class).setup().get();
		settle();
		assertEquals("No network and no saved data", ShadowToast.getTextOfLatestToast());
		assertEquals(Collections.emptyList(), listed(first, 0));

		shadowOf(cm).setActiveNetworkInfo(network);
		// One online visit fetches the list and saves it.
		Robolectric.buildActivity(Surveys.class).setup();
		settle();
		shadowOf(cm).setActiveNetworkInfo(null);
		// With the network off and the server stopped, the surveys listed can only come from the
		// saved copy.
		server.stop();
		Surveys offline = Robolectric.buildActivity(Surveys.class).setup().get();
		settle();
		assertEquals(Arrays.asList(101L, 102L, 106L), listed(offline, 0));
		assertEquals(Arrays.asList(103L), listed(offline, 1));
	}
}
