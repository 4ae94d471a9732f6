// Stand-in for Flurry's internals (obfuscated com.flurry.sdk class): the application context.
package e.d.b;

import android.content.Context;

public class c0 {
    public static Context a;
}
