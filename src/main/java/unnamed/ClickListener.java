package unnamed;

import android.view.View;

import com.ixtetro.ui.activity.UsbApActivity;

/** The USB AP screen's toolbar navigation button (25): goes back. */
public final class ClickListener implements View.OnClickListener {
    private final UsbApActivity activity;

    public ClickListener(int button, UsbApActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        activity.getOnBackPressedDispatcher().onBackPressed();
    }
}
