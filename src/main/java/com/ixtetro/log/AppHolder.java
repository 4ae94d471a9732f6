package com.ixtetro.log;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

/**
 * The app's log sink and the holder of the application context. The application class hands its
 * context over at start ({@link #init}); everything else reads it through {@link #getContext()}.
 */
public final class AppHolder {
    private static final String DEFAULT_TAG = "Surfboard";
    private static Context context;

    private AppHolder() {
    }

    public static void init(Context appContext) {
        context = appContext.getApplicationContext();
    }

    public static Context getContext() {
        if (context == null) {
            throw new IllegalStateException("AppHolder.init was not called");
        }
        return context;
    }

    public static void info(String tag, String message) {
        Log.i(tagOf(tag), message);
    }

    public static void error(String tag, String message) {
        Log.e(tagOf(tag), message);
    }

    /**
     * Puts the text on the clipboard; false when there is no clipboard service.
     */
    public static boolean copyToClipboard(String text) {
        ClipboardManager clipboard = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
        if (clipboard == null) {
            return false;
        }
        clipboard.setPrimaryClip(ClipData.newPlainText(text, text));
        return true;
    }

    private static String tagOf(String tag) {
        return TextUtils.isEmpty(tag) ? DEFAULT_TAG : tag;
    }
}
