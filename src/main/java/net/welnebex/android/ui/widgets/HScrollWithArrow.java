package net.welnebex.android.ui.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.HorizontalScrollView;

import java.util.ArrayList;
import java.util.List;

import net.welnebex.android.ui.Home;

/**
 * Horizontal scroll view of the Home tabs. After every scroll and layout it tells its listeners
 * the scroll position and the largest position there is, so they can show the scroll arrows.
 */
public class HScrollWithArrow extends HorizontalScrollView {

	private List<Home> listeners = new ArrayList<Home>();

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
		if (getChildCount() == 0) {
			return;
		}
		int maxScroll = Math.max(0, getChildAt(0).getWidth() - getWidth());
		for (Home listener : listeners) {
			listener.onHScrollChanged(getScrollX(), maxScroll);
		}
	}
}
