/*
 * Exposes one USB host flag, computed once on the first activation. It requires both the system
 * feature and a UsbManager.
 */
package unnamed;

import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.usb.UsbManager;

import androidx.lifecycle.LiveData;

import com.ixtetro.log.AppHolder;

/** The USB host status, read from the system when first observed. */
public final class UsbHostStatusHolder {
    public static final LiveData<UsbHostStatus> status = new LiveData<UsbHostStatus>() {
        @Override
        protected void onActive() {
            Context context = AppHolder.getContext();
            // If no context is available yet, the value stays null and the check runs again on the
            // next activation.
            if (context != null && getValue() == null) {
                setValue(new UsbHostStatus(context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_USB_HOST)
                        && context.getSystemService(UsbManager.class) != null));
            }
        }
    };

    private UsbHostStatusHolder() {
    }
}
