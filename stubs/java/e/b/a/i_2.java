// Stand-in for an unidentified crash/breadcrumb SDK's entry class (obfuscated e.b.a.i, no registry
// serves it): start and breadcrumbs, logged through android.util.Log.
package e.b.a;

import android.content.Context;
import android.util.Log;

public class i_2 {
    private static Context context;

    public static void a(Context appContext) {
        context = appContext.getApplicationContext();
        Log.i("SdkStandIn", "started for " + context.getPackageName());
    }

    public static void a(String breadcrumb) {
        Log.i("SdkStandIn", breadcrumb);
    }
}
