/*
 * A single shared instance holds a byte-limited LruCache, a pool of three daemon download threads
 * and a Handler on the main looper. startDownload and downloadImage check the cache first, and
 * otherwise call fetch. fetch submits a job that opens the URL, decodes it, caches it and hands it
 * to post, which calls the listener on the main thread. Each future is kept in downloads so that
 * cancelDownloads can interrupt it.
 */
package net.welnebex.android;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;

/**
 * Downloads images off the main thread and keeps them in a memory cache shared by the whole
 * app. A view asked for an image gets it on the main thread as soon as it is there; a failed
 * download is dropped silently and leaves the view as it was.
 */
public class ImageCacheGeneral {

	/** Told on the main thread when an image has been downloaded. */
	public interface ImageListener {
		void imageDownloaded(String url, Bitmap image);
	}

	private static ImageCacheGeneral instance;

	/**
	 * sizeOf counts bytes, so the cap is 8,388,608 bytes; a 1000 x 1000 ARGB_8888 bitmap takes
	 * 4,000,000, so only two such images fit before the least recently used one is evicted.
	 */
	private final LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>(8 * 1024 * 1024) {
		@Override
		protected int sizeOf(String url, Bitmap image) {
			return image.getByteCount();
		}
	};
	/**
	 * At most three downloads run at once and later ones queue; daemon threads do not keep the
	 * process alive.
	 */
	private final ExecutorService executor = Executors.newFixedThreadPool(3, new ThreadFactory() {
		@Override
		public Thread newThread(Runnable r) {
			Thread t = new Thread(r, "ImageCacheGeneral");
			t.setDaemon(true);
			return t;
		}
	});
	private final Handler handler = new Handler(Looper.getMainLooper());
	/** The url each waiting view should show; a view reused for another url only shows the last. */
	private final Map<ImageView, String> waitingViews = new WeakHashMap<ImageView, String>();
	private final List<Future<?>> downloads = new ArrayList<Future<?>>();

	private ImageCacheGeneral() {
	}

	/**
	 * The context is not used; the first call creates the instance and every later call returns
	 * that same one.
	 */
	public static synchronized ImageCacheGeneral getInstance(Context context) {
		if (instance == null) {
			instance = new ImageCacheGeneral();
		}
		return instance;
	}

	/**
	 * Shows the image for the url in the view, downloading it first when it is not cached. With a
	 * null view the image is only downloaded into the cache.
	 */
	public void startDownload(String url, final ImageView view) {
		if (url == null || url.length() == 0) {
			return;
		}
		Bitmap image = cache.get(url);
		if (view != null) {
			if (image != null) {
				// Removing the entry stops a still-pending download for an earlier url from
				// overwriting the cached image set here.
				waitingViews.remove(view);
				view.setImageBitmap(image);
				return;
			}
			waitingViews.put(view, url);
		} else if (image != null) {
			return;
		}
		fetch(url, new ImageListener() {
			@Override
			public void imageDownloaded(String url, Bitmap image) {
				// Runs on the main thread; if the view was since asked for another url, or
				// cancelDownloads cleared the map, get gives another url or null and the image is
				// only cached.
				if (view != null && url.equals(waitingViews.get(view))) {
					waitingViews.remove(view);
					view.setImageBitmap(image);
				}
			}
		});
	}

	/** Downloads the image for the url and tells the listener when it is there. */
	public void downloadImage(String url, ImageListener listener) {
		if (url == null || url.length() == 0) {
			return;
		}
		Bitmap image = cache.get(url);
		if (image != null) {
			post(url, image, listener);
		} else {
			fetch(url, listener);
		}
	}

	/** Stops the downloads still running; the views waiting for them stay as they are. */
	public void cancelDownloads() {
		synchronized (downloads) {
			for (Future<?> f : downloads) {
				f.cancel(true);
			}
			downloads.clear();
		}
		waitingViews.clear();
	}

	private void fetch(final String url, final ImageListener listener) {
		Runnable job = new Runnable() {
			@Override
			public void run() {
				Bitmap image = null;
				try {
					InputStream in = new URL(url).openStream();
					try {
						image = BitmapFactory.decodeStream(in);
					} finally {
						in.close();
					}
				} catch (Exception e) {
					// failures are silent: the view keeps what it shows
				}
				// A job interrupted by cancelDownloads neither caches nor posts, and neither does
				// one whose download or decode failed and left the image null.
				if (image != null && !Thread.currentThread().isInterrupted()) {
					cache.put(url, image);
					post(url, image, listener);
				}
			}
		};
		synchronized (downloads) {
			// Finished futures are pruned on each submit, so the list holds only downloads still
			// queued or running.
			for (Iterator<Future<?>> it = downloads.iterator(); it.hasNext();) {
				if (it.next().isDone()) {
					it.remove();
				}
			}
			downloads.add(executor.submit(job));
		}
	}

	private void post(final String url, final Bitmap image, final ImageListener listener) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				listener.imageDownloaded(url, image);
			}
		});
	}
}
