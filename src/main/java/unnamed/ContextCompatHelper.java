/*
 * Wraps two framework calls. Receiver registration passes the export flags only from API 33, and
 * both foreground starts use the fixed notification id 8201 with a foreground service type.
 */
package unnamed;

import android.app.Notification;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

/** ContextCompat.registerReceiver and ServiceCompat.startForeground, which androidx core 1.6 lacks. */
public final class ContextCompatHelper {
    private ContextCompatHelper() {
    }

    /** flags: Context.RECEIVER_EXPORTED or RECEIVER_NOT_EXPORTED (4), used from API 33. */
    public static Intent registerReceiver(Context context, BroadcastReceiver receiver, IntentFilter filter, int flags) {
        if (Build.VERSION.SDK_INT >= 33) {
            // From API 33 the flags decide whether other apps can send to the receiver.
            return context.registerReceiver(receiver, filter, flags);
        }
        // Older levels get the two-argument call, and the flags are ignored.
        return context.registerReceiver(receiver, filter);
    }

    public static void startForegroundApi34(Service service, Notification notification, int serviceType) {
        service.startForeground(8201, notification, serviceType);
    }

    public static void startForegroundApi29(Service service, Notification notification, int serviceType) {
        service.startForeground(8201, notification, serviceType);
    }
}
