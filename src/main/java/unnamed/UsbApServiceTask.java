/*
 * Runs one of the service's jobs, chosen by the number given at construction; the binder, the
 * executor and the main handler all post these tasks. The watchdog hands off to task 4 through the
 * main handler, and task 4 and the default case deal with the foreground notification and
 * UsbApStateHolder. pollClients republishes the state only when the driver's client list has
 * changed.
 */
package unnamed;

import android.app.NotificationManager;
import android.app.Service;

import com.ixtetro.ui.service.UsbApService;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * The service's tasks: 0 stop at the user's request, 1 the start watchdog (no session 30 s after a
 * start request ends the service), 2 the poll of the driver's clients, 3 the cleanup on destroy,
 * 4 the end of a session on the main thread, 5 a new state on the main thread.
 */
public final class UsbApServiceTask implements Runnable {
    private final UsbApService service;
    private final int task;

    public UsbApServiceTask(UsbApService service, int task) {
        this.service = service;
        this.task = task;
    }

    @Override
    public void run() {
        switch (task) {
            case 0:
                service.stopSession("USER_STOP");
                break;
            case 1:
                // Acts only when no session has come up; an existing session keeps the service
                // alive.
                if (service.activeSession == null) {
                    // Leaving the foreground is done on the main thread, through task 4.
                    service.mainHandler.post(new UsbApServiceTask(service, 4));
                }
                break;
            case 2:
                pollClients();
                break;
            case 3:
                // With a session, the stop path runs instead; the executor is shut down only when
                // no session remains.
                if (service.activeSession != null) {
                    service.stopSession("SERVICE_LOST");
                } else {
                    service.executor.shutdown();
                }
                break;
            case 4:
                if (service.activeSession == null && service.foregroundStarted) {
                    // Cleared first, so a repeated task 4 does nothing.
                    service.foregroundStarted = false;
                    service.stopForeground(Service.STOP_FOREGROUND_REMOVE);
                    service.stopSelf();
                }
                break;
            // Task 5, and any other number, ends up here: the service's current state is copied
            // into UsbApStateHolder, and the notification is refreshed only while the service is
            // in the foreground.
            default:
                UsbApStateHolder.state.setValue((UsbApState) service.state.get());
                if (service.foregroundStarted) {
                    service.getSystemService(NotificationManager.class).notify(8201, service.buildNotification());
                }
        }
    }

    private void pollClients() {
        UsbApSession session = service.activeSession;
        UsbApState current = (UsbApState) service.state.get();
        // Nothing is polled before RUNNING or after the session ends.
        if (session == null || current.status != UsbApPhase.RUNNING) {
            return;
        }
        LinkedHashMap<String, List<String>> clients = new LinkedHashMap<>();
        for (String[] row : session.driver.clients()) {
            // Keyed by the row's first entry, the client's address; a later row with the same key
            // replaces the earlier one.
            clients.put(row[0], Arrays.asList(row));
        }
        // Map equality ignores order, so a reordered but otherwise equal list publishes nothing;
        // only added, removed or changed rows do.
        if (!clients.equals(session.clients)) {
            session.clients.clear();
            session.clients.putAll(clients);
            // The session keeps its own copy, so the next poll compares against what was last
            // published.
            service.publishState(current.withClients(clients), null);
        }
    }
}
