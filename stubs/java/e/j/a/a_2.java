// Stand-in for an unidentified SDK's init entry (obfuscated e.j.a.a, no registry serves it): logs its
// start through android.util.Log.
package e.j.a;

import android.app.Application;
import android.util.Log;

public class a_2 {
    public static void a(Application application) {
        Log.i("SdkStandIn", "init for " + application.getPackageName());
    }
}
