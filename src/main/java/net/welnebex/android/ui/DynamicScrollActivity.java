/*
 * Base activity that holds references to a scrolling container, a non-scrolling container and the
 * last view placed in one; it adds no behaviour, so subclasses set and use these fields.
 */
package net.welnebex.android.ui;

import android.app.Activity;
import android.view.View;

import net.welnebex.android.ui.widgets.LinearLayoutEx;
import net.welnebex.android.ui.widgets.ScrollViewEx;

/**
 * Base activity for screens that show their content either in a scrolling or in a
 * non-scrolling container. The subclass finds both containers in its layout and keeps the view
 * it put in last.
 */
public class DynamicScrollActivity extends Activity {

	protected ScrollViewEx scrollingContainer;
	protected LinearLayoutEx nonscrollingContainer;
	protected View lastContainedView;

}
