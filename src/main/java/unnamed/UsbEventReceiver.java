/*
 * Routes USB attach and detach broadcasts to one of three owners, chosen by the target code given
 * at construction. The codes 5 and 6 refresh a screen whatever the action. Any other code treats
 * the owner as the service and reacts only to a detach.
 */
package unnamed;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import com.ixtetro.ui.activity.UsbApActivity;
import com.ixtetro.ui.fragment.card.UsbApFragment;
import com.ixtetro.ui.service.UsbApService;

/**
 * USB attach and detach broadcasts: 5 the USB AP screen rechecks its device, 6 the card refreshes,
 * 7 the service stops the session whose adapter was detached.
 */
public final class UsbEventReceiver extends BroadcastReceiver {
    private final int target;
    private final Object owner;

    public UsbEventReceiver(int target, Object owner) {
        this.target = target;
        this.owner = owner;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Codes 5 and 6 do not check the action, so attach and detach cause the same refresh.
        if (target == 5) {
            ((UsbApActivity) owner).refreshDeviceState();
        } else if (target == 6) {
            ((UsbApFragment) owner).updateUi();
        } else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(intent.getAction())) {
            UsbApService service = (UsbApService) owner;
            UsbDevice device = IntentCompatHelper.getParcelableExtra(intent, UsbManager.EXTRA_DEVICE, UsbDevice.class);
            UsbApSession session = service.activeSession;
            // Devices are matched by name because the broadcast carries a different object. The
            // stop is queued on the service's executor instead of running on the receiver's
            // thread.
            if (device != null && session != null && device.getDeviceName().equals(session.usbDevice.getDeviceName())) {
                service.executor.execute(() -> service.stopSession("USB_DEVICE_DISCONNECTED"));
            }
        }
    }
}
