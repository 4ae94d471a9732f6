package unnamed;

import com.ixtetro.ui.activity.UsbApActivity;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.jvm.functions.Function2;
import kotlinx.coroutines.CoroutineScope;

/** The USB AP screen's start-up work (3): joins the access point that already runs, if any. */
public final class CoroutineBlock implements Function2<CoroutineScope, Continuation<? super Unit>, Object> {
    private final UsbApActivity activity;

    public CoroutineBlock(UsbApActivity activity, int block) {
        this.activity = activity;
    }

    @Override
    public Object invoke(CoroutineScope scope, Continuation<? super Unit> continuation) {
        activity.getViewModel().attach();
        return Unit.INSTANCE;
    }
}
