/*
 * Backs an expandable list with its own nested list of items. The group count, child counts,
 * groups and children are all read from items, which setItems replaces before telling the list to
 * redraw. The superclass still gets the usual adapter data in the constructor, but the overridden
 * count and lookup methods answer from items instead. The holders let subclasses cache a row's
 * views in its tag, and cleanupImageCache cancels the shared image cache's pending downloads.
 */
package net.welnebex.android.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.SimpleExpandableListAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.welnebex.android.ImageCacheGeneral;

/**
 * Expandable list adapter whose items are a list of groups, each a list of children. The
 * constructor takes SimpleExpandableListAdapter's arguments; subclasses that set their items
 * with setItems and build their own group and child views may pass nulls and zeros there.
 */
public abstract class ExpandableListViewBaseAdapter<T> extends SimpleExpandableListAdapter {

	/** Views of one child row, kept in the row's tag. */
	public static class ChildViewHolder {
		public TextView text;
		public TextView text2;
		public ImageView imageView;
	}

	/** Views of one group row, kept in the row's tag. */
	public static class GroupViewHolder {
		public TextView text;
	}

	protected Context context;
	protected LayoutInflater inflater;
	/**
	 * Starts empty, so both counts are 0 before the first setItems; passing null there makes the
	 * count methods throw NullPointerException.
	 */
	private List<List<T>> items = new ArrayList<List<T>>();

	public ExpandableListViewBaseAdapter(Context context,
			List<? extends Map<String, ?>> groupData, int groupLayout,
			String[] groupFrom, int[] groupTo,
			List<? extends List<? extends Map<String, ?>>> childData,
			int childLayout, String[] childFrom, int[] childTo) {
		super(context, groupData, groupLayout, groupFrom, groupTo, childData,
				childLayout, childFrom, childTo);
		this.context = context;
		this.inflater = LayoutInflater.from(context);
	}

	public void setItems(List<List<T>> items) {
		this.items = items;
		notifyDataSetChanged();
	}

	/**
	 * Positions are not checked; an out-of-range group or child throws IndexOutOfBoundsException
	 * from the list.
	 */
	public T getItem(int groupPosition, int childPosition) {
		return items.get(groupPosition).get(childPosition);
	}

	@Override
	public int getGroupCount() {
		return items.size();
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		return items.get(groupPosition).size();
	}

	@Override
	public Object getGroup(int groupPosition) {
		return items.get(groupPosition);
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		return getItem(groupPosition, childPosition);
	}

	/** Stops the image downloads the rows started that have not finished. */
	public void cleanupImageCache() {
		ImageCacheGeneral.getInstance(context).cancelDownloads();
	}
}
