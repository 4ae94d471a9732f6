package com.ixtetro.log;

import android.content.Context;

/** The app's context for code that has none at hand; the application sets it when it starts. */
public final class AppHolder {
    private static Context context;

    private AppHolder() {
    }

    public static Context getContext() {
        return context;
    }

    public static void setContext(Context appContext) {
        context = appContext.getApplicationContext();
    }
}
