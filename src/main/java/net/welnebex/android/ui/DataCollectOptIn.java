package net.welnebex.android.ui;

import android.os.Bundle;

import com.markupartist.android.widget.ActionBar;

import kankan.wheel.R;

/**
 * Data-collection opt-in screen, started by Home and by the options menu.
 */
public class DataCollectOptIn extends WelneBexActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.data_collect_optin);

		ActionBar actionBar = (ActionBar) findViewById(R.id.optinActionbar);
		setHomeAction(actionBar);
		actionBar.setTitle(R.string.data_collection);
	}
}
