/*
 * Builds the VPN's ongoing notification and updates it in place. `getNotification` creates the
 * builder, `onTrafficUpdate` writes speeds and totals into it, and `onProfileChanged` sets its
 * title. The update methods only change the builder, and whoever holds it must post it again.
 */
package app.main.util;

import android.app.PendingIntent;
import android.content.Context;
import android.text.format.Formatter;

import androidx.core.app.NotificationCompat;

import com.ixtetro.R;
import com.ixtetro.SurfboardVpnService;
import com.ixtetro.activity.MainActivity;
import com.ixtetro.core.notification.NotificationIds;
import com.ixtetro.core.profile.Profile;

/**
 * The VPN service's notification (channel "vpn"): the profile in use as its title, the current
 * speeds as its text; a tap opens the app.
 */
public final class VpnEventHandler implements SurfboardVpnService.ServiceCallback {
    /**
     * A single stateless instance, so it can be shared by the service.
     */
    public static final VpnEventHandler INSTANCE = new VpnEventHandler();

    private VpnEventHandler() {
    }

    @Override
    public NotificationCompat.Builder getNotification(Context context) {
        // Apps targeting Android 12 or later must give FLAG_IMMUTABLE or FLAG_MUTABLE.
        // FLAG_UPDATE_CURRENT refreshes an existing intent with this request code.
        PendingIntent open = PendingIntent.getActivity(context, NotificationIds.REQUEST_CODE,
                MainActivity.launch(context), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // On Android 8 and later the "vpn" channel must already exist, or the notification won't
        // show.
        return new NotificationCompat.Builder(context, "vpn")
                .setSmallIcon(R.drawable.ic_stat_vpn)
                .setContentTitle(context.getString(R.string.app_name))
                .setContentText(context.getString(R.string.vpn_notification_starting))
                .setContentIntent(open)
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .setShowWhen(false)
                .setPriority(NotificationCompat.PRIORITY_LOW);
    }

    @Override
    public void onTrafficUpdate(Context context, NotificationCompat.Builder notification, long uploadSpeed,
            long downloadSpeed, long uploadTotal, long downloadTotal) {
        // Speeds and totals arrive as byte counts and are shown in the system's readable size
        // format.
        notification.setContentText(context.getString(R.string.vpn_notification_speed,
                Formatter.formatFileSize(context, uploadSpeed), Formatter.formatFileSize(context, downloadSpeed)));
        // The subtext shows upload and download totals added together.
        notification.setSubText(context.getString(R.string.vpn_notification_total,
                Formatter.formatFileSize(context, uploadTotal + downloadTotal)));
    }

    @Override
    public void onProfileChanged(Context context, NotificationCompat.Builder notification, Profile profile) {
        // Without a profile the title falls back to the app name.
        notification.setContentTitle(profile != null ? profile.name : context.getString(R.string.app_name));
    }
}
