package app.main.util;

import android.content.Context;

import com.ixtetro.core.common.IpUtils;
import com.ixtetro.log.AppHolder;

/**
 * Start-up work kept off the main thread: prepares the address tables that the VPN's per-packet
 * calls use.
 */
public class InitThread extends Thread {
    private final Context context;

    public InitThread(Context context) {
        super("InitThread");
        this.context = context.getApplicationContext();
    }

    @Override
    public void run() {
        IpUtils.initialize();
        AppHolder.info("InitThread", "initialized " + context.getPackageName());
    }
}
