/*
 * enableScrolling gates touch interception and handling together. onMeasure does the list
 * stretching at most once per resetNeedSurgery: it walks the whole view tree before the normal
 * measure runs. The flag starts set, so the first usable measure also stretches.
 */
package net.welnebex.android.ui.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ScrollView;

/**
 * A ScrollView whose scrolling can be turned off, so that a child handling its own drags (a
 * draggable list) gets every touch. A list inside it would only be one row high, so after new
 * content is put in (resetNeedSurgery) the next measure stretches each list to the height of all
 * its rows, and the scroll view scrolls them instead.
 */
public class ScrollViewEx extends ScrollView {

	private boolean scrollingEnabled = true;
	private boolean needSurgery = true;

	public ScrollViewEx(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void enableScrolling(boolean enable) {
		scrollingEnabled = enable;
	}

	/** New content is in: its lists are stretched on the next measure. */
	public void resetNeedSurgery() {
		needSurgery = true;
		requestLayout();
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// While scrolling is off this returns false without calling the superclass, so children
		// get every touch.
		return scrollingEnabled && super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		return scrollingEnabled && super.onTouchEvent(ev);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// A width of 0 means no real width has arrived yet, so the flag stays set. While scrolling
		// is off the stretch also waits, until a later measure with scrolling on.
		if (needSurgery && scrollingEnabled && MeasureSpec.getSize(widthMeasureSpec) > 0) {
			// The flag is cleared first because setLayoutParams below asks for another layout, and
			// that measure must not stretch again.
			needSurgery = false;
			stretchLists(this, MeasureSpec.getSize(widthMeasureSpec));
		}
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	private void stretchLists(View view, int width) {
		if (view instanceof ListView) {
			ListView list = (ListView) view;
			ListAdapter adapter = list.getAdapter();
			if (adapter == null) {
				return;
			}
			// Rows may be at most as wide as this scroll view. With an UNSPECIFIED height they
			// report their natural height.
			int widthSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST);
			int height = 0;
			for (int i = 0; i < adapter.getCount(); i++) {
				// A null convertView makes the adapter build a fresh row. It is only measured and
				// never added to the list.
				View row = adapter.getView(i, null, list);
				row.measure(widthSpec, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
				height += row.getMeasuredHeight();
			}
			ViewGroup.LayoutParams params = list.getLayoutParams();
			// Example: 3 rows of 40 pixels with a 2-pixel divider give 120 + 2 * 2 = 124. An empty
			// adapter gives 0.
			params.height = height + list.getDividerHeight() * Math.max(0, adapter.getCount() - 1);
			list.setLayoutParams(params);
		} else if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				stretchLists(group.getChildAt(i), width);
			}
		}
	}
}
