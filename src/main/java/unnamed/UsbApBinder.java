/*
 * Gives UsbApService's bound clients their entry points and carries out the startup of an access
 * point. start and the client actions check the caller's uid first; start hands its work to the
 * service's executor. startSession opens the adapter, builds the driver, takes a wake lock,
 * publishes STARTING and then runs the driver on its own thread. The driver's running report and
 * its exit are posted back to the same executor, and a failure at any startup step goes to
 * onStartupFailed.
 */
package unnamed;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.os.Binder;
import android.os.PowerManager;

import com.ixtetro.ui.service.UsbApService;

import org.raldadex.devourer.g;

/** What a bound client of UsbApService calls: start an access point, act on one of its clients. */
public final class UsbApBinder extends Binder {
    private final UsbApService service;

    public UsbApBinder(UsbApService service) {
        this.service = service;
    }

    /** Starts the request's access point unless one runs; its states go to callback. */
    public void start(UsbApRequest request, UsbApCallback callback) {
        // Checked on the calling thread, before the work moves to the executor.
        UsbApService.enforceCallerUid();
        service.executor.execute(() -> {
            service.client = callback;
            service.request = request;
            // If a session is already active, only the callback and the stored request change; the
            // running access point keeps its old config.
            if (service.activeSession == null) {
                startSession(request);
            }
        });
    }

    public int blockClient(String ipAddress) {
        return actOnClient(ipAddress, true);
    }

    public int disconnectClient(String ipAddress) {
        return actOnClient(ipAddress, false);
    }

    private int actOnClient(String ipAddress, boolean block) {
        UsbApService.enforceCallerUid();
        UsbApSession session = service.activeSession;
        if (session == null) {
            // -1 means no access point is running; the devices page treats any negative result as
            // a failure.
            return -1;
        }
        // The driver call runs on the caller's thread; only the follow-up poll goes to the
        // executor.
        int result = block ? session.driver.blockClient(ipAddress) : session.driver.disconnectClient(ipAddress);
        // the poll publishes the new client list at once
        service.executor.execute(new UsbApServiceTask(service, 2));
        return result;
    }

    /** Runs on the service's executor. */
    private void startSession(UsbApRequest request) {
        UsbDevice device = UsbAdapters.findByName(service, request.deviceName);
        AdapterInfo info = device == null ? null : UsbAdapters.infoOf(device);
        // 0 when the device is missing or is not in the adapter table; the failure report still
        // receives this value.
        long adapterId = info == null ? 0L : info.id;
        // Declared outside the try so that a connection opened before a later failure reaches
        // onStartupFailed; it is null if opening never happened.
        UsbDeviceConnection connection = null;
        try {
            if (device == null) {
                throw new IllegalStateException("USB adapter not attached: " + request.deviceName);
            }
            connection = service.getSystemService(UsbManager.class).openDevice(device);
            if (connection == null) {
                throw new IllegalStateException("Cannot open USB adapter " + request.deviceName);
            }
            // The saved config stores no adapter ids, so they are filled in from the device found
            // here.
            UsbApConfig config = request.config.withDevice(device.getVendorId(), device.getProductId());
            g driver = new g(device, connection);
            PowerManager.WakeLock wakeLock = service.getSystemService(PowerManager.class)
                    .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "surfboard:usb-ap");
            wakeLock.acquire();
            UsbApSession session = new UsbApSession(driver, connection, wakeLock, info, config, device);
            service.activeSession = session;
            // STARTING is published after the session is stored, so a stop or poll from this point
            // on finds the session.
            service.publishState(new UsbApState(UsbApPhase.STARTING, adapterId, config.ssid, null, null), null);
            new Thread(() -> {
                // driver.run blocks this thread until the driver exits; the runnable passed in is
                // how the driver reports that the access point is up.
                ExitResult result = driver.run(config, () -> service.executor.execute(() -> {
                    // A RUNNING report from a session that has since been replaced or closed is
                    // dropped.
                    if (service.activeSession == session) {
                        service.publishState(((UsbApState) service.state.get()).withStatus(UsbApPhase.RUNNING), null);
                    }
                }));
                // closeSession runs on the executor, not on the driver thread.
                service.executor.execute(() -> service.closeSession(session, result));
            }, "usb-ap-driver").start();
        } catch (Throwable error) {
            // Catches Throwable, so errors as well as exceptions end in the failure report, along
            // with whatever connection had been opened.
            service.onStartupFailed(adapterId, connection, error);
        }
    }
}
