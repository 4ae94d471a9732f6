/*
 * Shows the SSID, passphrase and channel of a config chosen when the view is created, and turns
 * the fields back into a UsbApConfig. Saving hands a valid config to the view model and pops the
 * page. Leaving without saving stores the edits as the model's pendingConfig, which is shown first
 * the next time the page opens.
 */
package unnamed;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

import com.ixtetro.R;
import com.ixtetro.ui.activity.UsbApActivity;

/** The USB AP screen's config page: SSID, passphrase and channel; saving closes it. */
public final class UsbApConfigFragment extends Fragment {
    private EditText ssid;
    private EditText passphrase;
    private EditText channel;
    private UsbApConfig shown;
    private boolean saved;

    public UsbApConfigFragment() {
        super(R.layout.fragment_usb_ap_config);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        UsbApActivity activity = (UsbApActivity) requireActivity();
        UsbApViewModel model = activity.getViewModel();
        ssid = view.findViewById(R.id.usb_ap_ssid);
        passphrase = view.findViewById(R.id.usb_ap_passphrase);
        channel = view.findViewById(R.id.usb_ap_channel);
        // Order of choice: unsaved edits first, then the current config, then the model's default.
        shown = model.pendingConfig != null ? model.pendingConfig
                : model.config.getValue() != null ? model.config.getValue() : model.defaultConfig;
        ssid.setText(shown.ssid);
        passphrase.setText(shown.passphrase);
        channel.setText(String.valueOf(shown.channel));
        view.findViewById(R.id.usb_ap_save).setOnClickListener(v -> {
            UsbApConfig edited = edited();
            if (!edited.isValid()) {
                activity.showSnackbar(R.string.usb_ap_config_invalid);
                return;
            }
            // Set before popping, so that onDestroyView, when it runs, does not store the saved
            // values as pending edits.
            saved = true;
            model.saveConfig(edited);
            activity.popFragment(this);
        });
    }

    @Override
    public void onDestroyView() {
        // edits not saved stay for the next time the page opens
        if (!saved) {
            ((UsbApActivity) requireActivity()).getViewModel().pendingConfig = edited();
        }
        super.onDestroyView();
    }

    private UsbApConfig edited() {
        int number;
        try {
            // Only the channel text is trimmed; the SSID and passphrase keep any surrounding
            // spaces.
            number = Integer.parseInt(channel.getText().toString().trim());
        } catch (NumberFormatException e) {
            // 0 lies outside every accepted channel range, so bad text fails isValid instead of
            // throwing.
            number = 0;
        }
        // The lease range and adapter ids are not on this page, so they are copied from the config
        // that was first shown.
        return new UsbApConfig(ssid.getText().toString(), passphrase.getText().toString(), number,
                shown.rangeStart, shown.rangeEnd, shown.vendorId, shown.productId);
    }
}
