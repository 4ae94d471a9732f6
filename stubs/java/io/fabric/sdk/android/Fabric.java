// Stand-in for Fabric (io.fabric.sdk.android, not served by any registry): starts the given kits
// with the application context and keeps them for lookup by class.
package io.fabric.sdk.android;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class Fabric {
    private static final List<Kit> kits = new ArrayList<>();

    public static synchronized Fabric with(Context context, Kit... newKits) {
        for (Kit kit : newKits) {
            removeKits(kit.getClass());
            kit.start(context.getApplicationContext());
            kits.add(kit);
        }
        return new Fabric();
    }

    public static synchronized <T extends Kit> T getKit(Class<T> type) {
        for (Kit kit : kits) {
            if (type.isInstance(kit)) {
                return type.cast(kit);
            }
        }
        return null;
    }

    private static void removeKits(Class<?> type) {
        kits.removeIf(type::isInstance);
    }
}
