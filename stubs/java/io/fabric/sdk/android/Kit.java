// Stand-in for Fabric's Kit (io.fabric.sdk.android, not served by any registry): the common type of
// the kits that Fabric.with starts; a kit logs through android.util.Log.
package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

public abstract class Kit {
    protected Context context;

    void start(Context context) {
        this.context = context;
        Log.i("Fabric", "Initializing " + getClass().getSimpleName());
    }
}
