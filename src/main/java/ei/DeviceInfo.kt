package ei

import android.os.Build

object DeviceInfo {
    /**
     * True where the app cannot hide the VPN's status bar icon and notification: before Android 8
     * there are no notification channels, so a foreground service's notification always shows.
     */
    @JvmStatic
    fun isRestricted(): Boolean = Build.VERSION.SDK_INT < Build.VERSION_CODES.O
}
