/*
 * Runs a USB Wi-Fi access-point session as a foreground service and reports each state change to
 * the bound client. onStartCommand either queues a stop task when it gets the stop action, or
 * starts foreground with a notification and schedules follow-up work on the single-threaded
 * executor; onCreate also schedules a recurring task. Session state lives in activeSession and the
 * atomic state, and publishState is the one path that stamps the device name, stores the value,
 * sends it to the client as a Bundle and posts a main-thread task. stopSession, onStartupFailed
 * and closeSession move a session through STOPPING to STOPPED or FAILED, and onDestroy sets
 * stopping so the final close also shuts down the executor.
 */
package com.ixtetro.ui.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.os.RemoteException;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.ixtetro.R;
import com.ixtetro.ui.activity.UsbApActivity;
import com.tencent.mars.xlog.Xlog;

import io.sentry.android.core.SentryLogcatAdapter;

import java.util.LinkedHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import kotlin.jvm.internal.Intrinsics;

import org.raldadex.devourer.g;

import unnamed.AdapterInfo;
import unnamed.ContextCompatHelper;
import unnamed.ExitReason;
import unnamed.ExitResult;
import unnamed.LogConfig;
import unnamed.NamedThreadFactory;
import unnamed.UsbApBinder;
import unnamed.UsbApCallback;
import unnamed.UsbApConfig;
import unnamed.UsbApPhase;
import unnamed.UsbApRequest;
import unnamed.UsbApServiceTask;
import unnamed.UsbApSession;
import unnamed.UsbApState;
import unnamed.UsbEventReceiver;
import unnamed.XlogState;

/**
 * Foreground service that runs a USB Wi-Fi access point session and
 * reports its state to the bound client.
 */
public final class UsbApService extends Service {
   public static final int DEFAULT_FLAGS;
   /**
    * Callback of the bound client; if calling it throws RemoteException, the session is stopped
    * with "SERVICE_LOST".
    */
   public UsbApCallback client;
   public UsbApRequest request;
   /**
    * The session currently owned; closeSession acts only when given this same object.
    */
   public UsbApSession activeSession;
   public boolean foregroundStarted;
   /**
    * Set in onDestroy; it tells closeSession to shut down the executor after the last session
    * closes.
    */
   public boolean stopping;
   /**
    * A single thread means the scheduled tasks run one after another and never overlap.
    */
   public final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor(new NamedThreadFactory(2));
   public final Handler mainHandler = new Handler(Looper.getMainLooper());
   /**
    * Read and written from the executor and the main thread; it starts from a default UsbApState.
    */
   public final AtomicReference state = new AtomicReference<>(new UsbApState());
   public final UsbApBinder binder = new UsbApBinder(this);
   public final UsbEventReceiver stopReceiver = new UsbEventReceiver(7, this);
   /** The created instance, for the screens' stop(reason). */
   private static volatile UsbApService running;

   static {
      DEFAULT_FLAGS = 0;
   }

   /**
    * Rejects binder calls from any other UID; outside a binder transaction getCallingUid returns
    * this process's own UID, so local calls pass.
    */
   public static void enforceCallerUid() {
      if (Binder.getCallingUid() != android.os.Process.myUid()) {
         throw new SecurityException("Caller must have the application UID");
      }
   }

   /** Stops the running session, if any, for reason (e.g. "USER_STOP"). */
   public static void stop(String reason) {
      UsbApService service = running;
      if (service != null) {
         service.executor.execute(() -> service.stopSession(reason));
      }
   }

   public final void closeSession(UsbApSession session, ExitResult closeResult) {
      // The identity check makes closing idempotent: once activeSession is cleared, later calls
      // for the same session return at once.
      if (this.activeSession == session) {
         this.activeSession = null;
         ((g) session.driver).close();
         ((UsbDeviceConnection) session.connection).close();
         // The lock is released only if held, because releasing a wake lock that is not held
         // throws.
         if (((PowerManager.WakeLock) session.wakeLock).isHeld()) {
            ((PowerManager.WakeLock) session.wakeLock).release();
         }

         ((LinkedHashMap) session.clients).clear();
         // On a normal exit the reported reason is the stopReason stored by stopSession, such as
         // "SERVICE_LOST"; on any other exit it is the ExitReason name.
         String currentState = closeResult.reason == ExitReason.NORMAL ? (String) session.stopReason : closeResult.reason.name();
         UsbApPhase closedState;
         if (closeResult.reason == ExitReason.NORMAL) {
            closedState = UsbApPhase.STOPPED;
         } else {
            closedState = UsbApPhase.FAILED;
         }

         AdapterInfo deviceInfo = (AdapterInfo) session.adapterInfo;
         String message = closeResult.message;
         if (message == null) {
            message = "";
         }

         // Keeps the adapter id and SSID so the client can still show which AP ended.
         UsbApState closedValue = new UsbApState(closedState, deviceInfo.id, ((UsbApConfig) session.apConfig).ssid, currentState, message);
         // Runs after activeSession is cleared, so publishState takes the device name from this
         // value rather than from the session.
         publishState(closedValue, null);
         String logMessage = "AP session exited: " + currentState;
         if (XlogState.enabled) {
            Xlog.logWrite2(0L, 2, "UsbAp", "", "", 0, android.os.Process.myPid(), android.os.Process.myTid(), LogConfig.mainThreadId(), logMessage);
         }

         if (((Boolean) LogConfig.logcatEnabled.getValue()).booleanValue() && !XlogState.enabled) {
            try {
               Log.i("UsbAp", logMessage, null);
            } catch (Throwable ignored) {
            }
         }
         mainHandler.post(new UsbApServiceTask(this, 4));
         // The executor is shut down only after onDestroy has set stopping, so a normal stop
         // leaves it ready for the next session.
         if (this.stopping) {
            this.executor.shutdown();
         }
      }
   }

   public final Notification buildNotification() {
      // FLAG_IMMUTABLE | FLAG_UPDATE_CURRENT
      PendingIntent contentIntent = PendingIntent.getActivity(this, 0, new Intent(this, UsbApActivity.class), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
      // The stop action comes back through onStartCommand, which queues task 0 on the executor.
      PendingIntent stopIntent = PendingIntent.getService(this, 0,
              new Intent(this, UsbApService.class).setAction("com.ixtetro.USB_AP_STOP"), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
      NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "usb-ap");
      builder.setSmallIcon(R.drawable.ic_stat_vpn);
      builder.setContentTitle(this.getString(R.string.usb_ap_title));
      builder.setContentText(this.getString(((UsbApState) this.state.get()).status.labelRes));
      builder.setContentIntent(contentIntent);
      builder.setOngoing(true);
      builder.setOnlyAlertOnce(true);
      builder.addAction(0, this.getString(R.string.usb_ap_stop), stopIntent);
      Notification notification = builder.build();
      return notification;
   }

   public final void publishState(UsbApState newState, String result) {
      // While a session is live, its USB device name overrides newState.deviceName.
      UsbApSession session = this.activeSession;
      String deviceKey;
      if (session != null) {
         deviceKey = ((UsbDevice) session.usbDevice).getDeviceName();
      } else {
         deviceKey = newState.deviceName;
      }

      UsbApState finalValue = newState.withDeviceName(deviceKey);
      this.state.set(finalValue);
      Bundle resultBundle = finalValue.toBundle();
      if (result != null) {
         // clientResult is attached only when given; every call shown here passes null.
         resultBundle.putString("clientResult", result);
      }

      try {
         UsbApCallback currentClient = this.client;
         if (currentClient != null) {
            currentClient.onStateChanged(resultBundle);
         }
      } catch (RemoteException e) {
         // A failed callback is treated as a lost client, and the session is stopped.
         this.stopSession("SERVICE_LOST");
      }

      this.mainHandler.post(new UsbApServiceTask(this, 5));
   }

   public final void onStartupFailed(long deviceId, UsbDeviceConnection connection, Throwable throwable) {
      String formatted;
      if (XlogState.enabled) {
         formatted = "AP startup failed\n" + Log.getStackTraceString(throwable);
         Xlog.logWrite2(0L, 4, "UsbAp", "", "", 0, android.os.Process.myPid(), android.os.Process.myTid(), LogConfig.mainThreadId(), formatted);
      }

      if (((Boolean) LogConfig.logcatEnabled.getValue()).booleanValue() && !XlogState.enabled) {
         try {
            SentryLogcatAdapter.e("UsbAp", "AP startup failed", throwable);
         } catch (Throwable ignored) {
         }
      }

      // If a session already exists, closeSession handles cleanup and publishes FAILED; otherwise
      // only the raw connection, if there is one, is closed, and FAILED is published directly with
      // reason "FAILURE".
      UsbApSession session = this.activeSession;
      if (session != null) {
         this.closeSession(session, new ExitResult(ExitReason.FAILURE, throwable.getMessage()));
      } else {
         if (connection != null) {
            connection.close();
         }

         String formattedMessage = throwable.getMessage();
         if (formattedMessage == null) {
            formattedMessage = "";
         }

         this.publishState(new UsbApState(UsbApPhase.FAILED, deviceId, null, "FAILURE", formattedMessage), null);
         this.mainHandler.post(new UsbApServiceTask(this, 4));
      }
   }

   /**
    * Without a session this only posts the end-of-session main-thread task; while the state is
    * already STOPPING, repeat calls are ignored.
    */
   public final void stopSession(String clientResult) {
      UsbApSession session = this.activeSession;
      if (session == null) {
         mainHandler.post(new UsbApServiceTask(this, 4));
      } else if (((UsbApState) this.state.get()).status != UsbApPhase.STOPPING) {
         // Stored before the driver is signalled, so closeSession can report it when the exit is
         // normal.
         session.stopReason = clientResult;
         Object localState = this.state.get();
         publishState(((UsbApState) localState).withStatus(UsbApPhase.STOPPING), null);
         // Only "USB_DEVICE_DISCONNECTED" is passed on as its own ExitReason; any other result
         // string is signalled as NORMAL.
         if (clientResult.equals("USB_DEVICE_DISCONNECTED")) {
            ((g) session.driver).d.complete(ExitReason.USB_DEVICE_DISCONNECTED);
         } else {
            ((g) session.driver).d.complete(ExitReason.NORMAL);
         }
      }
   }

   @Override
   public final IBinder onBind(Intent intent) {
      // Every bind gets the same binder instance.
      return this.binder;
   }

   @Override
   public final void onCreate() {
      super.onCreate();
      running = this;
      NotificationManager mgr = this.getSystemService(NotificationManager.class);
      String channelName = this.getString(R.string.usb_ap_title);
      // The channel id "usb-ap" must match the one used in buildNotification; importance 2 is
      // IMPORTANCE_LOW.
      mgr.createNotificationChannel(new NotificationChannel("usb-ap", channelName, 2));
      IntentFilter usbStopFilter = new IntentFilter("android.hardware.usb.action.USB_DEVICE_DETACHED");
      // Detach broadcasts reach stopReceiver for the whole life of the service; it is unregistered
      // in onDestroy.
      ContextCompatHelper.registerReceiver(this, this.stopReceiver, usbStopFilter, 4);
      // The first run comes 500 ms after creation, and each later run starts 1000 ms after the
      // previous one ends, always on the single executor thread.
      this.executor.scheduleWithFixedDelay(new UsbApServiceTask(this, 2), 500L, 1000L, TimeUnit.MILLISECONDS);
   }

   @Override
   public final void onDestroy() {
      // Set before the cleanup task is queued, so any closeSession that runs afterwards also shuts
      // down the executor.
      this.stopping = true;
      running = null;
      this.unregisterReceiver(this.stopReceiver);
      // Queued on the executor, so it runs after any tasks already pending there.
      this.executor.execute(new UsbApServiceTask(this, 3));
      super.onDestroy();
   }

   @Override
   public final int onStartCommand(Intent intent, int flags, int startId) {
      String action;
      if (intent != null) {
         action = intent.getAction();
      } else {
         action = null;
      }

      // A null intent has a null action and is therefore handled as a start request.
      if (Intrinsics.areEqual(action, "com.ixtetro.USB_AP_STOP")) {
         this.executor.execute(new UsbApServiceTask(this, 0));
      } else {
         int sdkInt = Build.VERSION.SDK_INT;
         int serviceType;
         // A foreground-service type is passed only from API 29 on; below that the value stays 0.
         if (sdkInt >= 29) {
            serviceType = 16;
         } else {
            serviceType = 0;
         }

         Notification notification = this.buildNotification();
         if (sdkInt >= 34) {
            ContextCompatHelper.startForegroundApi34(this, notification, serviceType);
         } else if (sdkInt >= 29) {
            ContextCompatHelper.startForegroundApi29(this, notification, serviceType);
         } else {
            // Before API 29 the plain two-argument startForeground is used.
            this.startForeground(8201, notification);
         }

         foregroundStarted = true;
         // Task 1 runs once, 30 seconds after each start request.
         this.executor.schedule(new UsbApServiceTask(this, 1), 30L, TimeUnit.SECONDS);
      }

      // START_NOT_STICKY
      return 2;
   }
}
