/*
 * Renders the selected adapter and the access point's state, and starts or stops the access point.
 * One render observer is attached to the device selection, the config and UsbApStateHolder's
 * state; it ignores the value passed in and reads all three afresh, so any change redraws the
 * whole page. stateOf reports the published state only when it names the selected adapter. The
 * toggle stops an active access point; otherwise it first asks for the notification permission on
 * API 33 and up, or starts the access point.
 */
package unnamed;

import android.Manifest;
import android.content.pm.PackageManager;
import android.hardware.usb.UsbDevice;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.Observer;

import com.ixtetro.R;
import com.ixtetro.ui.activity.UsbApActivity;

/** The USB AP screen's main page: the adapter, the access point's state, start / stop, the detail pages. */
public final class UsbApMainFragment extends Fragment {
    public UsbApMainFragment() {
        super(R.layout.fragment_usb_ap_main);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        UsbApActivity activity = (UsbApActivity) requireActivity();
        UsbApViewModel model = activity.getViewModel();
        TextView device = view.findViewById(R.id.usb_ap_device);
        TextView status = view.findViewById(R.id.usb_ap_status);
        Button toggle = view.findViewById(R.id.usb_ap_toggle);
        // The argument is unused; each call reads the current values of all three sources, so the
        // page never shows a mix of old and new.
        Observer<Object> render = value -> {
            UsbDevice selected = model.deviceSelection.getValue();
            AdapterInfo info = selected == null ? null : UsbAdapters.infoOf(selected);
            // Empty when nothing is selected or the selection is not a supported adapter; a
            // non-null info implies that selected is non-null.
            device.setText(info == null ? "" : info.chip + " · " + selected.getDeviceName());
            UsbApState state = stateOf(selected);
            UsbApConfig config = model.config.getValue();
            StringBuilder text = new StringBuilder(getString(state.status.labelRes));
            // A RUNNING state shows its SSID and client count, a FAILED one its reason and
            // message, and any other phase shows the saved SSID once the config has loaded.
            if (state.status == UsbApPhase.RUNNING) {
                text.append('\n').append(state.ssid).append('\n')
                        .append(getString(R.string.usb_ap_card_summary, state.clients.size()));
            } else if (state.status == UsbApPhase.FAILED) {
                text.append('\n').append(state.reason).append(' ').append(state.message);
            } else if (config != null) {
                text.append('\n').append(config.ssid);
            }
            status.setText(text);
            toggle.setText(state.status.isActive() ? R.string.usb_ap_stop : R.string.usb_ap_start);
            // Disabled while a phase change is under way, so a second tap cannot start or stop
            // twice.
            toggle.setEnabled(state.status != UsbApPhase.STARTING && state.status != UsbApPhase.STOPPING);
        };
        model.deviceSelection.observe(getViewLifecycleOwner(), render);
        model.config.observe(getViewLifecycleOwner(), render);
        UsbApStateHolder.state.observe(getViewLifecycleOwner(), render);
        toggle.setOnClickListener(v -> {
            // Checked again on each tap instead of relying on the button label, so it uses the
            // state at the moment of the click.
            if (stateOf(model.deviceSelection.getValue()).status.isActive()) {
                model.stop();
            } else if (Build.VERSION.SDK_INT >= 33 && activity.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                    != PackageManager.PERMISSION_GRANTED) {
                // When the permission is missing, this tap only requests it; start is not called
                // here.
                activity.permissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS);
            } else {
                model.start();
            }
        });
        view.findViewById(R.id.usb_ap_open_config).setOnClickListener(v -> activity.openDetailFragment(v, new UsbApConfigFragment()));
        view.findViewById(R.id.usb_ap_open_devices).setOnClickListener(v -> activity.openDetailFragment(v, new UsbApDevicesFragment()));
    }

    /** The service's state when it is about this adapter, else STOPPED. */
    private static UsbApState stateOf(UsbDevice device) {
        UsbApState state = UsbApStateHolder.state.getValue();
        // A state about another adapter does not count, so an access point running on one adapter
        // shows as stopped while a different adapter is selected.
        boolean mine = state != null && device != null && device.getDeviceName().equals(state.deviceName);
        return mine ? state : new UsbApState();
    }
}
