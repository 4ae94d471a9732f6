package com.ixtetro.log;

import android.content.Context;

/**
 * Log and app context (design.md §2): the application context for code that has none at hand.
 * Only the members the USB AP parts reach; the application sets the context when it starts.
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
