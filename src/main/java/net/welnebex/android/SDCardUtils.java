/*
 * Maps a folder name and a file name to a File under the app's own files directory, then writes,
 * reads or copies it, with text as UTF-8. Every path goes through getFile, which creates the
 * folder first, so a write does not need the folder to exist beforehand.
 */
package net.welnebex.android;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import nl.siegmann.epublib.util.IOUtil;

/**
 * Files kept by the app, one folder per directory name, under the app's external files dir (or
 * its internal files dir when there is no external storage).
 */
public class SDCardUtils {

	/**
	 * The file "name" in folder "dir", creating the folder. An empty name gives the folder itself.
	 */
	public static File getFile(Context ctx, String dir, String name) {
		File root = ctx.getExternalFilesDir(null);
		if (root == null) root = ctx.getFilesDir();
		File folder = new File(root, dir);
		// The result of mkdirs is ignored: an existing folder returns false too, and a real
		// failure only shows up as an IOException when the file is opened.
		folder.mkdirs();
		return new File(folder, name);
	}

	/**
	 * Writes the text as UTF-8, replacing the file. Returns false when it cannot be written.
	 */
	public static boolean saveToSdcard(Context ctx, String text, String dir, String name) {
		try {
			// FileOutputStream truncates an existing file, so its old content is replaced, not
			// appended to.
			OutputStream out = new FileOutputStream(getFile(ctx, dir, name));
			try {
				out.write(text.getBytes("UTF-8"));
			} finally {
				out.close();
			}
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * The file's UTF-8 text; a missing file throws FileNotFoundException.
	 */
	public static String readAsText(Context ctx, String dir, String name) throws IOException {
		InputStream in = new FileInputStream(getFile(ctx, dir, name));
		try {
			return new String(IOUtil.toByteArray(in), "UTF-8");
		} finally {
			in.close();
		}
	}

	/**
	 * The target is created or truncated, and both streams are closed even when the copy throws.
	 */
	public static void copyFile(File from, File to) throws IOException {
		InputStream in = new FileInputStream(from);
		OutputStream out = new FileOutputStream(to);
		try {
			IOUtil.copy(in, out);
		} finally {
			in.close();
			out.close();
		}
	}
}
