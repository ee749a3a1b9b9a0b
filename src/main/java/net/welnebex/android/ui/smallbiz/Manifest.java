/*
 * Holds the custom C2D_MESSAGE permission name, built from the package name.
 */
package net.welnebex.android.ui.smallbiz;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="net.welnebex.android.ui.smallbiz" +".permission.C2D_MESSAGE";
    }
}
