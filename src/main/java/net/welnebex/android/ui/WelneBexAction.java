/*
 * Abstract action-bar action that stores any tag object at construction and hands it back through
 * getTag; subclasses supply what the action does.
 */
package net.welnebex.android.ui;

import com.markupartist.android.widget.ActionBar;

/**
 * An action bar action that carries a tag, usually the activity that performs it.
 */
public abstract class WelneBexAction extends ActionBar.AbstractAction {

	private Object tag;

	public WelneBexAction(Object tag, int drawable) {
		super(drawable);
		this.tag = tag;
	}

	public Object getTag() {
		return tag;
	}
}
