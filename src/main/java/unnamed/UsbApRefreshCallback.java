package unnamed;

import com.ixtetro.ui.fragment.card.UsbApFragment;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/** Refreshes the USB AP card on a new AP state (0) or host status (1). */
public final class UsbApRefreshCallback implements Function1<Object, Unit> {
    private final UsbApFragment fragment;

    public UsbApRefreshCallback(UsbApFragment fragment, int source) {
        this.fragment = fragment;
    }

    @Override
    public Unit invoke(Object value) {
        fragment.updateUi();
        return Unit.INSTANCE;
    }
}
