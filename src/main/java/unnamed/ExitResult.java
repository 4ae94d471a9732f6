package unnamed;

/** How a driver session ended: its reason and an optional message. */
public final class ExitResult {
    public final ExitReason reason;
    public final String message;

    public ExitResult(ExitReason reason, String message) {
        this.reason = reason;
        this.message = message;
    }
}
