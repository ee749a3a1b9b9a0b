/*
 * Stand-in for the markupartist ActionBar library (com.markupartist.android.widget.ActionBar),
 * which no package registry serves. It keeps the library's API as the app uses it: a title bar
 * view used in layouts with a home button, a title and a row of action buttons.
 */
package com.markupartist.android.widget;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.markupartist.android.widget.actionbar.R;

public class ActionBar extends LinearLayout implements View.OnClickListener {

	private LayoutInflater mInflater;
	private ImageButton mHomeBtn;
	private TextView mTitleView;
	private LinearLayout mActionsView;

	/**
	 * A title attribute in the layout XML is not read here; the library's constructor sets it as
	 * the title.
	 */
	public ActionBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		mInflater = LayoutInflater.from(context);
		mInflater.inflate(R.layout.actionbar, this);

		mHomeBtn = (ImageButton) findViewById(R.id.actionbar_home_btn);
		mTitleView = (TextView) findViewById(R.id.actionbar_title);
		mActionsView = (LinearLayout) findViewById(R.id.actionbar_actions);
	}

	public void setHomeAction(Action action) {
		mHomeBtn.setOnClickListener(this);
		mHomeBtn.setTag(action);
		mHomeBtn.setImageResource(action.getDrawable());
		mHomeBtn.setVisibility(View.VISIBLE);
	}

	public void setTitle(CharSequence title) {
		mTitleView.setText(title);
	}

	public void setTitle(int resid) {
		mTitleView.setText(resid);
	}

	/**
	 * Adds the action's button after the ones already there.
	 * @return the index of the new action, for enableActionAt
	 */
	public int addAction(Action action) {
		int index = mActionsView.getChildCount();
		View view = mInflater.inflate(R.layout.actionbar_item, mActionsView, false);
		ImageButton button = (ImageButton) view.findViewById(R.id.actionbar_item);
		button.setImageResource(action.getDrawable());
		button.setTag(action);
		button.setOnClickListener(this);
		mActionsView.addView(view, index);
		return index;
	}

	public void enableActionAt(int index, boolean enabled) {
		View view = mActionsView.getChildAt(index);
		view.setEnabled(enabled);
		view.findViewById(R.id.actionbar_item).setEnabled(enabled);
	}

	@Override
	public void onClick(View view) {
		Object tag = view.getTag();
		if (tag instanceof Action) {
			((Action) tag).performAction(view);
		}
	}

	public interface Action {
		int getDrawable();
		void performAction(View view);
	}

	public static abstract class AbstractAction implements Action {
		private final int mDrawable;

		public AbstractAction(int drawable) {
			mDrawable = drawable;
		}

		@Override
		public int getDrawable() {
			return mDrawable;
		}
	}

	/** Starts its intent; a missing activity is reported with a toast. */
	public static class IntentAction extends AbstractAction {
		private Context mContext;
		private Intent mIntent;

		public IntentAction(Context context, Intent intent, int drawable) {
			super(drawable);
			mContext = context;
			mIntent = intent;
		}

		@Override
		public void performAction(View view) {
			try {
				mContext.startActivity(mIntent);
			} catch (ActivityNotFoundException e) {
				Toast.makeText(mContext, mContext.getText(R.string.actionbar_activity_not_found), Toast.LENGTH_SHORT).show();
			}
		}
	}
}
