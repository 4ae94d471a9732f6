/*
 * Lists the access point's clients from UsbApStateHolder, rebuilding every row on each state
 * change, and sends block or disconnect for a row's address through the view model's service
 * binder. Outside the RUNNING phase the list is empty and the empty notice is shown.
 */
package unnamed;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.ixtetro.R;
import com.ixtetro.ui.activity.UsbApActivity;

import java.util.Collections;
import java.util.List;
import java.util.Map;

/** The USB AP screen's devices page: the access point's clients, each to block or disconnect. */
public final class UsbApDevicesFragment extends Fragment {
    public UsbApDevicesFragment() {
        super(R.layout.fragment_usb_ap_devices);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        UsbApActivity activity = (UsbApActivity) requireActivity();
        LinearLayout list = view.findViewById(R.id.usb_ap_client_list);
        TextView empty = view.findViewById(R.id.usb_ap_no_clients);
        UsbApStateHolder.state.observe(getViewLifecycleOwner(), state -> {
            // Clients published before a stop or a failure are no longer shown once the phase
            // leaves RUNNING.
            Map<String, List<String>> clients = state != null && state.status == UsbApPhase.RUNNING
                    ? state.clients : Collections.emptyMap();
            empty.setVisibility(clients.isEmpty() ? View.VISIBLE : View.GONE);
            list.removeAllViews();
            // Each client is the driver's row as a list: index 0 is the address, which is the map
            // key and the value passed to the binder; the text shows index 2 above index 0 and
            // index 1.
            for (List<String> client : clients.values()) {
                View item = LayoutInflater.from(view.getContext()).inflate(R.layout.item_usb_ap_client, list, false);
                ((TextView) item.findViewById(R.id.usb_ap_client_text))
                        .setText(client.get(2) + "\n" + client.get(0) + " · " + client.get(1));
                item.findViewById(R.id.usb_ap_client_block).setOnClickListener(v -> act(activity, client.get(0), true));
                item.findViewById(R.id.usb_ap_client_disconnect).setOnClickListener(v -> act(activity, client.get(0), false));
                list.addView(item);
            }
        });
    }

    private static void act(UsbApActivity activity, String ipAddress, boolean block) {
        // Called from the click handler, so the binder's driver call runs on the main thread.
        UsbApBinder binder = activity.getViewModel().session.getValue();
        // A missing binder counts as a failure, like any negative result from the service, such as
        // -1 when no session is running.
        int result = binder == null ? -1 : block ? binder.blockClient(ipAddress) : binder.disconnectClient(ipAddress);
        if (result < 0) {
            activity.showSnackbar(R.string.usb_ap_client_action_failed);
        }
    }
}
