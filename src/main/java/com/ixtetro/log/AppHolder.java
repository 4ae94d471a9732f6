package com.ixtetro.log;

import android.content.Context;

/**
 * Log and app context (design.md §2): the application context that the static helpers
 * (AppPrefs, ProxyStateListener, the request queue) work with. Only the members the status
 * cards reach; the application sets the context when it starts.
 */
public final class AppHolder {
    private static Context context;

    private AppHolder() {
    }

    public static void init(Context context) {
        AppHolder.context = context.getApplicationContext();
    }

    public static Context getContext() {
        return context;
    }
}
