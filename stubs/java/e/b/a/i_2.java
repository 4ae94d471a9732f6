/* Stand-in for a crash SDK's breadcrumb facade (obfuscated outside code, served by no registry): the members
 * the app calls, logging through android.util.Log. */
package e.b.a;

import android.util.Log;

public final class i_2 {
    private i_2() {
    }

    /** Leaves a breadcrumb. */
    public static void a(String message) {
        Log.i("Breadcrumb", message);
    }
}
