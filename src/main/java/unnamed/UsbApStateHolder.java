package unnamed;

import androidx.lifecycle.MutableLiveData;

/** The USB access point's state for the screens; the service sets it on the main thread. */
public final class UsbApStateHolder {
    public static final MutableLiveData<UsbApState> state = new MutableLiveData<>();

    private UsbApStateHolder() {
    }
}
