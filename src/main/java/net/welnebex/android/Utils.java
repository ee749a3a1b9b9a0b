/*
 * Static helpers for network state, empty strings, hiding the soft keyboard, progress dialogs and
 * decoding a downscaled bitmap from a content URI. isNetworkAvailable goes through the context
 * saved in WelneBex.onCreate, so it needs the application to have been created.
 */
package net.welnebex.android;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import java.io.IOException;
import java.io.InputStream;

public class Utils {

	/**
	 * True when the app's context reports a connected network.
	 */
	public static boolean isNetworkAvailable() {
		ConnectivityManager cm = (ConnectivityManager) WelneBex.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		// getActiveNetworkInfo gives null when no network is active, and that counts as
		// unavailable.
		return info != null && info.isConnected();
	}

	public static boolean stringIsNullOrEmpty(String text) {
		return text == null || text.length() == 0;
	}

	public static void hideSoftKeyboard(View view) {
		InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
	}

	/**
	 * An indeterminate dialog with the given title and message (none for id 0), not yet shown.
	 */
	public static ProgressDialog createProgressDialog(Context ctx, int titleId, int messageId) {
		ProgressDialog dialog = new ProgressDialog(ctx);
		dialog.setTitle(titleId);
		if (messageId != 0) dialog.setMessage(ctx.getString(messageId));
		dialog.setIndeterminate(true);
		return dialog;
	}

	/**
	 * Decodes the image at the URI, scaled down by a power of two until it fits within maxWidth x
	 * maxHeight. Returns null when it cannot be read.
	 */
	public static Bitmap decodeFile(Context ctx, Uri uri, int maxWidth, int maxHeight) {
		try {
			BitmapFactory.Options bounds = new BitmapFactory.Options();
			// The first pass only reads the dimensions and allocates no pixels; the stream is then
			// opened again because the first decode used it up.
			bounds.inJustDecodeBounds = true;
			InputStream in = ctx.getContentResolver().openInputStream(uri);
			BitmapFactory.decodeStream(in, null, bounds);
			in.close();
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inSampleSize = 1;
			// inSampleSize doubles until both scaled sides fit: a 4000 x 3000 image with a 1024 x
			// 1024 limit tries 1, then 2, then 4, which gives 1000 x 750 and stops.
			while (bounds.outWidth / options.inSampleSize > maxWidth
					|| bounds.outHeight / options.inSampleSize > maxHeight) {
				options.inSampleSize *= 2;
			}
			in = ctx.getContentResolver().openInputStream(uri);
			Bitmap bitmap = BitmapFactory.decodeStream(in, null, options);
			in.close();
			return bitmap;
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}
}
