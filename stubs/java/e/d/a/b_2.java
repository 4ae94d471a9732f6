// Stand-in for Flurry's internals (obfuscated com.flurry.android class, no registry serves this
// build): whether the SDK can run on this device.
package e.d.a;

import android.os.Build;

public class b_2 {
    public static boolean a() {
        return Build.VERSION.SDK_INT >= 16;
    }
}
