/* Stand-in for the Crashlytics crash-reporting SDK (Fabric; served by no registry): the members the app
 * calls, logging through android.util.Log. */
package com.crashlytics.android;

import android.util.Log;

public final class Crashlytics {
    private Crashlytics() {
    }

    public static void log(int priority, String tag, String message) {
        Log.println(priority, tag, message);
    }

    public static void logException(Throwable throwable) {
        Log.e("Crashlytics", "non-fatal", throwable);
    }
}
