/*
 * Adds nothing to LinearLayout; it only has the two-argument constructor that layout inflation
 * calls.
 */
package net.welnebex.android.ui.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * The non-scrolling counterpart of ScrollViewEx, the container a screen shows content in when
 * that content scrolls by itself.
 */
public class LinearLayoutEx extends LinearLayout {

	public LinearLayoutEx(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
