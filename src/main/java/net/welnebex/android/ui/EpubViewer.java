/*
 * Book screen: inflates its layout, wires the action bar's home action through the base class and
 * titles the bar with the book string.
 */
package net.welnebex.android.ui;

import android.os.Bundle;

import com.markupartist.android.widget.ActionBar;

import kankan.wheel.R;

/**
 * Book tab.
 */
public class EpubViewer extends WelneBexActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.epub_viewer);

		ActionBar actionBar = (ActionBar) findViewById(R.id.epubViewerActionbar);
		setHomeAction(actionBar);
		actionBar.setTitle(R.string.book);
	}
}
