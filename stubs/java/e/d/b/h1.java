// Stand-in for Flurry's internals (obfuscated com.flurry.sdk class): its log, through android.util.Log
// (a: logging disabled, b: the lowest priority logged).
package e.d.b;

import android.util.Log;

public class h1 {
    public static boolean a;
    public static int b = Log.VERBOSE;

    public static void a(int priority, String tag, String message) {
        if (!a && priority >= b) {
            Log.println(Math.max(priority, Log.VERBOSE), tag, message);
        }
    }
}
