package unnamed;

import java.util.concurrent.ThreadFactory;

/** Names the threads of an executor: 2 is the USB AP service's. */
public final class NamedThreadFactory implements ThreadFactory {
    private final int owner;

    public NamedThreadFactory(int owner) {
        this.owner = owner;
    }

    @Override
    public Thread newThread(Runnable runnable) {
        return new Thread(runnable, owner == 2 ? "usb-ap" : "worker-" + owner);
    }
}
