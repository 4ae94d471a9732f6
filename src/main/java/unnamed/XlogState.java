package unnamed;

/** Whether the Xlog file log is open; while it is, the app's logs go there instead of logcat. */
public final class XlogState {
    public static volatile boolean enabled;

    private XlogState() {
    }
}
