/*
 * List adapter in which a row's position is its id, with a per-adapter store for row images. A
 * subclass's getView asks getImageForUrl first and, on a miss, calls downloadImageForListItem. The
 * requested set sends each url to ImageCacheGeneral at most once. imageDownloaded then stores the
 * bitmap and redraws, so the next getView finds it. After cleanupImageCache, later arrivals are
 * dropped.
 */
package net.welnebex.android.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import net.welnebex.android.ImageCacheGeneral;

/**
 * List adapter over a list of items. Subclasses build the rows in getView with the inflater.
 * Row images are downloaded through ImageCacheGeneral and kept by the adapter until
 * cleanupImageCache; the list is redrawn when one arrives.
 */
public abstract class ListViewBaseAdapter<T> extends BaseAdapter implements ImageCacheGeneral.ImageListener {

	/** Views of one row, kept in the row's tag. */
	public static class ViewHolder {
		public TextView text;
		public ImageView image;
	}

	protected Context context;
	protected LayoutInflater inflater;
	private List<T> items = new ArrayList<T>();
	private HashMap<String, Bitmap> images = new HashMap<String, Bitmap>();
	/**
	 * Urls already handed to the cache; cleanupImageCache keeps this set.
	 */
	private HashSet<String> requested = new HashSet<String>();
	private boolean cleanedUp = false;

	public ListViewBaseAdapter(Context context) {
		this.context = context;
		this.inflater = LayoutInflater.from(context);
	}

	public void setItems(List<T> items) {
		this.items = items;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public T getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/** The image this adapter already has for the url, or null. */
	protected Bitmap getImageForUrl(String url) {
		return images.get(url);
	}

	/**
	 * Downloads the image of the row at position, once per url; the list is redrawn when it
	 * arrives.
	 */
	protected void downloadImageForListItem(String url, int position) {
		// HashSet.add returns false for a url already present, so repeated getView calls for the
		// same url start only one download.
		if (requested.add(url)) {
			ImageCacheGeneral.getInstance(context).downloadImage(url, this);
		}
	}

	@Override
	public void imageDownloaded(String url, Bitmap image) {
		// Once cleaned up, late results are not stored, so the cleared map stays empty.
		if (!cleanedUp) {
			images.put(url, image);
			notifyDataSetChanged();
		}
	}

	/** Releases the images this adapter holds; later downloads are ignored. */
	public void cleanupImageCache() {
		cleanedUp = true;
		images.clear();
	}
}
