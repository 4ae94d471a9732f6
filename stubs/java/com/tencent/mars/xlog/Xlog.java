/*
 * Stands in for Tencent Mars Xlog (com.tencent.mars.xlog.Xlog, a native file logger no registry
 * serves): the one call the app makes, written to android.util.Log.
 */
package com.tencent.mars.xlog;

import android.util.Log;

public final class Xlog {
    private Xlog() {
    }

    /** level: 1 debug, 2 info, 3 warning, 4 error. */
    public static void logWrite2(long logInstancePtr, int level, String tag, String file, String func, int line,
            int pid, long tid, long mainTid, String message) {
        Log.println(level >= 4 ? Log.ERROR : level == 3 ? Log.WARN : level == 2 ? Log.INFO : Log.DEBUG, tag, message);
    }
}
