package com.ixtetro.core.notification;

/**
 * Ids of the VPN service's notification and of its content PendingIntent.
 */
public final class NotificationIds {
    public static final int notification_id = 1;
    public static final int REQUEST_CODE = 0;

    private NotificationIds() {
    }
}
