package net.welnebex.android.ui.smallbiz;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
