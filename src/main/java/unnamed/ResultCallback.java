package unnamed;

import androidx.activity.result.ActivityResultCallback;

import com.ixtetro.ui.activity.UsbApActivity;

/** The notification permission's answer on the USB AP screen (22): the access point starts either way. */
public final class ResultCallback implements ActivityResultCallback<Boolean> {
    private final UsbApActivity activity;

    public ResultCallback(int request, UsbApActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onActivityResult(Boolean granted) {
        activity.getViewModel().start();
    }
}
