/*
 * Panel screen: looks up the Panel through WelneBex.getIntentParameter, using the key from the
 * panel extra, and shows its title in the action bar.
 */
package net.welnebex.android.ui;

import android.os.Bundle;

import com.markupartist.android.widget.ActionBar;

import kankan.wheel.R;

import net.welnebex.android.WelneBex;
import net.welnebex.android.model.Panel;

/**
 * Primary-panel screen opened from the Surveys footer. The "panel" extra names the intent
 * parameter holding the Panel, whose title the action bar shows.
 */
public class PanelDetail extends WelneBexActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.panel_detail);

		// If the lookup yields null, the getTitle call below throws NullPointerException.
		Panel panel = (Panel) WelneBex.getIntentParameter(getIntent().getStringExtra("panel"));

		ActionBar actionBar = (ActionBar) findViewById(R.id.actionbar);
		setHomeAction(actionBar);
		actionBar.setTitle(panel.getTitle());
	}
}
