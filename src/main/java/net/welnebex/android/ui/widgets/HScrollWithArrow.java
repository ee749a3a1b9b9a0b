/*
 * Scroll and layout callbacks both end in notifyListeners. It works out the current horizontal
 * offset and the largest offset there is, and sends the pair to each registered Home only when it
 * differs from the last pair sent.
 */
package net.welnebex.android.ui.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.HorizontalScrollView;

import java.util.ArrayList;
import java.util.List;

import net.welnebex.android.ui.Home;

/**
 * Horizontal scroll view of the Home tabs. After a scroll or layout that changed the scroll
 * position or the largest position there is, it tells its listeners both, so they can show the
 * scroll arrows. Unchanged positions are not told again: the arrows' visibility changes ask for
 * a layout, which would tell the listeners again without end.
 */
public class HScrollWithArrow extends HorizontalScrollView {

	private List<Home> listeners = new ArrayList<Home>();
	/**
	 * Minus one can never equal the maximum, which is at least 0, so the first notify always
	 * reaches the listeners.
	 */
	private int toldScroll = -1;
	private int toldMaxScroll = -1;

	public HScrollWithArrow(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void addScrollChagedListner(Home listener) {
		listeners.add(listener);
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		notifyListeners();
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		notifyListeners();
	}

	private void notifyListeners() {
		// Until the scrolled child has been added there is no width to compare.
		if (getChildCount() == 0) {
			return;
		}
		// Example: a 900-pixel child in a 400-pixel view gives 500; a child narrower than the view
		// gives 0, meaning no scrolling.
		int maxScroll = Math.max(0, getChildAt(0).getWidth() - getWidth());
		if (getScrollX() == toldScroll && maxScroll == toldMaxScroll) {
			return;
		}
		// Both values are stored before the listeners run, so a layout they cause with the same
		// values returns at the check above.
		toldScroll = getScrollX();
		toldMaxScroll = maxScroll;
		for (Home listener : listeners) {
			listener.onHScrollChanged(getScrollX(), maxScroll);
		}
	}
}
