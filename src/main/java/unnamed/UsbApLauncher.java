package unnamed;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.ixtetro.ui.activity.UsbApActivity;

/** Opens the USB AP screen, for the named adapter when deviceName is not null. */
public final class UsbApLauncher {
    private UsbApLauncher() {
    }

    public static void start(Context context, String deviceName) {
        Intent intent = new Intent(context, UsbApActivity.class).putExtra("usbApDeviceName", deviceName);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }
}
