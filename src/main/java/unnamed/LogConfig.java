package unnamed;

import android.os.Looper;

import kotlin.Lazy;
import kotlin.LazyKt;

/** The log settings: the main thread's id for Xlog lines, and whether logs go to logcat. */
public final class LogConfig {
    public static final Lazy<Boolean> logcatEnabled = LazyKt.lazy(() -> Boolean.TRUE);

    private LogConfig() {
    }

    public static long mainThreadId() {
        return Looper.getMainLooper().getThread().getId();
    }
}
