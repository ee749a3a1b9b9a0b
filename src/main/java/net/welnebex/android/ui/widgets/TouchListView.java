/*
 * The constructor reads the grabber, remove mode and drag colour from XML attributes.
 * onInterceptTouchEvent starts a drag on a down touch, and from then on onTouchEvent owns the
 * gesture: it scrolls near the edges on moves and decides drop or remove on release. startDrag and
 * stopDrag come in pairs, saving and restoring the row's background. The row itself never moves;
 * only its background marks it. Without a DropListener, touches behave as in a plain ListView.
 */
package net.welnebex.android.ui.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import kankan.wheel.R;

/**
 * A ListView whose rows are reordered by dragging. A drag starts on the row's grabber view (the
 * whole row when the layout names none), the dragged row shows the dragndrop_background colour,
 * and letting go over another row calls DropListener.drop(from, to). With remove_mode
 * slideRight (1) or slideLeft (2), letting go near that edge calls RemoveListener.remove
 * instead. Dragging near the top or bottom scrolls the list.
 */
public class TouchListView extends ListView {

	public interface DropListener {
		void drop(int from, int to);
	}

	public interface RemoveListener {
		void remove(int which);
	}

	/**
	 * These are the values of remove_mode. The default of -1 matches neither, so remove is never
	 * called.
	 */
	private static final int SLIDE_RIGHT = 1;
	private static final int SLIDE_LEFT = 2;

	private DropListener dropListener;
	private RemoveListener removeListener;
	private int grabberId;
	private int removeMode;
	private int dragBackground;

	/**
	 * Holds INVALID_POSITION while no drag is running. onTouchEvent tests it to decide whether to
	 * handle the event itself.
	 */
	private int dragFrom = INVALID_POSITION;
	private View dragRow;
	private Drawable dragRowBackground;

	public TouchListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.TouchListView);
		// With no grabber named, isOnGrabber accepts a touch anywhere in the row.
		grabberId = a.getResourceId(R.styleable.TouchListView_grabber, View.NO_ID);
		removeMode = a.getInt(R.styleable.TouchListView_remove_mode, -1);
		dragBackground = a.getColor(R.styleable.TouchListView_dragndrop_background, 0);
		a.recycle();
	}

	public void setDropListener(DropListener listener) {
		dropListener = listener;
	}

	public void setRemoveListener(RemoveListener listener) {
		removeListener = listener;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// Only a down touch can start a drag, and only once a DropListener is set, since the
		// release calls it without a check.
		if (ev.getAction() == MotionEvent.ACTION_DOWN && dropListener != null) {
			int x = (int) ev.getX();
			int y = (int) ev.getY();
			int position = pointToPosition(x, y);
			if (position != INVALID_POSITION) {
				// pointToPosition gives an adapter position. Subtracting the first visible
				// position turns it into an index among the visible children.
				View row = getChildAt(position - getFirstVisiblePosition());
				if (isOnGrabber(row, x, y)) {
					startDrag(position, row);
					// Returning true takes the gesture away from the rows, and the events that
					// follow come to onTouchEvent.
					return true;
				}
			}
		}
		return super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (dragFrom == INVALID_POSITION) {
			return super.onTouchEvent(ev);
		}
		int x = (int) ev.getX();
		int y = (int) ev.getY();
		switch (ev.getAction()) {
		case MotionEvent.ACTION_MOVE:
			// Example: in an 800-pixel list, a finger above y 200 scrolls 100 pixels up and below
			// y 600 scrolls 100 down, once per move event.
			int step = getHeight() / 8;
			if (y < getHeight() / 4) {
				smoothScrollBy(-step, 0);
			} else if (y > getHeight() * 3 / 4) {
				smoothScrollBy(step, 0);
			}
			break;
		case MotionEvent.ACTION_UP:
			// The start position is saved here because stopDrag resets dragFrom.
			int from = dragFrom;
			stopDrag();
			// Example at width 400: slideRight removes when released at x above 300, slideLeft
			// when released below 100. Anywhere else the release counts as a drop.
			if (removeListener != null
					&& ((removeMode == SLIDE_RIGHT && x > getWidth() * 3 / 4)
					|| (removeMode == SLIDE_LEFT && x < getWidth() / 4))) {
				removeListener.remove(from);
			} else {
				int to = pointToPosition(x, y);
				if (to == INVALID_POSITION) {
					// A release outside any row resolves as follows. Above the list it goes to the
					// first visible row and below it to the last. Anything else, such as a
					// divider, keeps from, so nothing is dropped.
					to = y < 0 ? getFirstVisiblePosition() : (y >= getHeight() ? getLastVisiblePosition() : from);
				}
				if (to != from) {
					dropListener.drop(from, to);
				}
			}
			break;
		case MotionEvent.ACTION_CANCEL:
			stopDrag();
			break;
		}
		// Every event during a drag is consumed, so the list never scrolls by itself under the
		// finger.
		return true;
	}

	private boolean isOnGrabber(View row, int x, int y) {
		View grabber = grabberId == View.NO_ID ? null : row.findViewById(grabberId);
		if (grabber == null) {
			return true;
		}
		Rect r = new Rect();
		grabber.getDrawingRect(r);
		// The drawing rect is in the grabber's own coordinates. The offset moves it into this
		// list's coordinates, the space the touch x and y are in.
		offsetDescendantRectToMyCoords(grabber, r);
		return r.contains(x, y);
	}

	private void startDrag(int position, View row) {
		dragFrom = position;
		dragRow = row;
		dragRowBackground = row.getBackground();
		row.setBackgroundColor(dragBackground);
		// Stops parents such as a scroll view from taking the rest of the drag as their own
		// scroll.
		getParent().requestDisallowInterceptTouchEvent(true);
	}

	private void stopDrag() {
		dragRow.setBackgroundDrawable(dragRowBackground);
		dragRow = null;
		dragFrom = INVALID_POSITION;
	}
}
