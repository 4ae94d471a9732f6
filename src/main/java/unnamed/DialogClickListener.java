/*
 * Sets a true "battery_notice_shown" flag in the USB AP screen's preferences when the dialog
 * button is pressed.
 */
package unnamed;

import android.content.DialogInterface;
import android.content.SharedPreferences;

import com.ixtetro.ui.activity.UsbApActivity;

/** The battery notice's button (5): the notice is not shown again. */
public final class DialogClickListener implements DialogInterface.OnClickListener {
    private final UsbApActivity activity;

    public DialogClickListener(int dialog, UsbApActivity activity) {
        this.activity = activity;
    }

    /**
     * apply() writes in the background, so the click returns at once; which button was pressed is
     * not checked.
     */
    @Override
    public void onClick(DialogInterface dialog, int which) {
        ((SharedPreferences) activity.preferences.getValue()).edit().putBoolean("battery_notice_shown", true).apply();
    }
}
