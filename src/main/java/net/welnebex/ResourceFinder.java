/*
 * Looks up a static int field of the given R class by reflection; any failure, such as a missing
 * or non-int field, falls through to the next choice, so "logo" with suffix "x" tries logo_x, then
 * logo, then gives 0.
 */
package net.welnebex;

import android.content.Context;

/**
 * Finds a brand's variant of a resource: the field "name_suffix" of the given R class, where the
 * suffix is the string resource app_suffix; else the plain "name"; else 0.
 */
public class ResourceFinder {

	public static int getResourceId(Context ctx, Class<?> rClass, String name) {
		String suffix = ctx.getString(kankan.wheel.R.string.app_suffix);
		try {
			return rClass.getField(name + "_" + suffix).getInt(null);
		} catch (Exception e) {
			try {
				return rClass.getField(name).getInt(null);
			} catch (Exception e2) {
				return 0;
			}
		}
	}
}
