/*
 * Sets up process-wide state at app start. onCreate stores the instance for getContext and applies
 * the saved theme and language. It then configures Netty logging, the native library, crash
 * reporting, analytics, hourly background work and the VPN notification channel, and it passes
 * every ProfileManager profile to ProfileUtils.setup. stateReceiver is registered last. It sends a
 * profile-updated message to AppPrefs.showToast and, while vpnRunning is set, starts the VPN
 * service again after connect and disconnect events.
 */
package com.ixtetro.core;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;
import android.os.Debug;
import android.text.TextUtils;

import androidx.annotation.Keep;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import app.main.helper.ProfileUtils;
import app.main.util.InitThread;
import app.main.util.VpnEventHandler;

import com.app.ui.listener.LocaleChangeListener;
import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.ndk.CrashlyticsNdk;
import com.ixtetro.common.UpdateExternalResourcesWorker;
import com.ixtetro.R;
import com.ixtetro.SurfboardVpnService;
import com.ixtetro.core.common.AppPrefs;
import com.ixtetro.core.event.ProxyStateListener;
import com.ixtetro.core.manager.ProfileManager;
import com.ixtetro.core.profile.Profile;
import com.ixtetro.log.AppHolder;

import com.android.volley.VolleyLog;
import com.getkeepsafe.relinker.ReLinker;
import e.b.a.i_2;
import e.d.a.b_2;
import e.d.b.a_2;
import e.d.b.a_2$b;
import e.d.b.a_2$c;
import e.d.b.a_2$e;
import e.d.b.a_2$f;
import e.d.b.a_2$g;
import e.d.b.c0;
import e.d.b.h1;
import e.d.b.k2;
import e.d.b.p0;
import e.d.b.r4;
import e.d.b.z6;

import io.fabric.sdk.android.Fabric;
import io.netty.util.internal.ObjectUtil;
import io.netty.util.internal.logging.InternalLoggerFactory;
import io.netty.util.internal.logging.JdkLoggerFactory;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class SurfboardApplication extends Application {

    public static SurfboardApplication instance;
    public static String language;
    /**
     * Starts false, and this class only clears it. While it is true, the listener starts the VPN
     * service after connect and disconnect events.
     */
    public boolean vpnRunning = false;

    /**
     * Goes through instance, so a call made before onCreate assigns it throws
     * NullPointerException.
     */
    @Keep
    public static Context getContext() {
        return instance.getApplicationContext();
    }

    public ProxyStateListener stateReceiver = new ProxyStateListener() {
        @Override
        public void onProfileUpdated(Context context, String profile) {
            AppPrefs.showToast((CharSequence) getString(R.string.current_profile_updated, profile));
        }

        @Override
        public void onVpnDisconnected(Context context) {
            // A restart was asked for (vpnRunning set): start the service again once it has stopped.
            if (vpnRunning) {
                vpnRunning = false;
                SurfboardVpnService.startVpnService(context);
            }
        }

        @Override
        public void onVpnConnected(Context context) {
            // Unlike the disconnect case, the flag stays set here, so each further connect event
            // starts the service again until a disconnect clears the flag.
            if (vpnRunning) {
                SurfboardVpnService.startVpnService(context);
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        // Assigned before anything else, so getContext works for every call that follows.
        instance = this;
        AppHolder.init(this);
        // The theme and the language chosen in settings.
        AppCompatDelegate.setDefaultNightMode(Integer.parseInt(
                AppPrefs.getPreferences().getString(getString(R.string.setting_app_theme_key), "-1")));
        LocaleChangeListener.applyLocale(
                AppPrefs.getPreferences().getString(getString(R.string.setting_app_locale_key), "default"), getResources());
        // Holds only the language code of the default locale, such as en, without the country.
        language = Locale.getDefault().getLanguage();

        i_2.a(this);

        e.j.a.a_2.a(this);

        // Routes Netty's internal logging to java.util.logging; checkNotNull throws if the factory
        // is null.
        InternalLoggerFactory loggerFactory = JdkLoggerFactory.INSTANCE;
        ObjectUtil.checkNotNull(loggerFactory, "defaultFactory");
        InternalLoggerFactory.setDefaultFactory(loggerFactory);

        SurfboardVpnService.callback = VpnEventHandler.INSTANCE;

        // Loads the native library named surfboard through ReLinker, which can unpack it and retry
        // when the system loader fails.
        ReLinker.loadLibrary(this, "surfboard", null, null);

        Fabric.with(this, new Answers(), new Crashlytics(), new CrashlyticsNdk());

        // Managed profiles are updated in the background; the worker checks each one's interval.
        WorkManager.getInstance(this).enqueueUniquePeriodicWork("update_external_resources", ExistingPeriodicWorkPolicy.KEEP,
                new PeriodicWorkRequest.Builder(UpdateExternalResourcesWorker.class, 1, TimeUnit.HOURS).build());

        // Runs on its own thread, so onCreate does not wait for it and the code below cannot
        // assume it has finished.
        InitThread initThread = new InitThread(this);
        initThread.start();

        AppHolder.info("Surfboard", "SurfboardApplication.onCreate(): 1.2.4 (Build 69)");

        // Notification channels exist only from API 26, so older versions skip this block.
        // Creating a channel again with an existing id keeps the importance already set; only the
        // name and description are updated.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager mNotificationManager =
                    (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
            // The id of the channel.
            String id = "vpn";
            // The user-visible name of the channel.
            CharSequence name = "VPN Notification";
            // The user-visible description of the channel.
            String description = "Notification to display vpn info";
            int importance = NotificationManager.IMPORTANCE_LOW;
            if (mNotificationManager != null) {
                NotificationChannel mChannel = new NotificationChannel(id, name, importance);
                // Configure the notification channel.
                mChannel.setShowBadge(false);
                mChannel.setLightColor(getColor(R.color.colorAccent));
                mChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
                mChannel.enableVibration(false);
                mChannel.setDescription(description);
                mNotificationManager.createNotificationChannel(mChannel);
            }
        }

        VolleyLog.DEBUG = false;

        // Initialize the Flurry SDK
        ArrayList<e.d.a.e_2> circularReferenceList = new ArrayList<>();
        if (b_2.a()) {
            if (TextUtils.isEmpty("YOUR_FLURRY_API_KEY")) {
                throw new IllegalArgumentException("API key not specified");
            }
            c0.a = getApplicationContext();
            p0.b().b = "YOUR_FLURRY_API_KEY";
            a_2 ff = a_2.a();
            // a_2.q is read before setup and set to true only after every step below, so a later
            // pass takes the already-initialized branch and only logs.
            boolean initialized = a_2.q.get();
            if (initialized) {
                h1.a(2, "FlurryAgentImpl", "Invalid call to Init. Flurry is already initialized");
            } else {
                h1.a(2, "FlurryAgentImpl", "Initializing Flurry SDK");
                initialized = a_2.q.get();
                if (initialized) {
                    h1.a(2, "FlurryAgentImpl", "Invalid call to register. Flurry is already initialized");
                } else {
                    // The same list is stored in ff.p and passed to a_2$b below, so both hold one
                    // shared list.
                    ff.p = circularReferenceList;
                }

                k2.a();
                ff.b(new a_2$b(ff, this, circularReferenceList));

                r4 crashReporting = r4.a();
                z6 settings = z6.a();
                // Each settings field receives the matching crashReporting value; none is passed
                // when z6.a() returns null.
                if (settings != null) {
                    settings.a.a(crashReporting.g);
                    settings.b.a(crashReporting.h);
                    settings.c.a(crashReporting.e);
                    settings.d.a(crashReporting.f);
                    settings.e.a(crashReporting.k);
                    settings.f.a(crashReporting.c);
                    settings.g.a(crashReporting.d);
                    settings.h.a(crashReporting.j);
                    settings.i.a(crashReporting.a);
                    settings.j.a(crashReporting.i);
                    settings.k.a(crashReporting.b);
                    settings.l.a(crashReporting.l);
                    settings.n.a(crashReporting.m);
                    settings.o.a(crashReporting.n);
                    settings.p.a(crashReporting.o);
                    settings.q.a(crashReporting.p);
                }
                p0 keyHolder = p0.b();
                // An empty keyHolder.a is filled from keyHolder.b, which was set to the key string
                // above.
                if (TextUtils.isEmpty(keyHolder.a)) {
                    keyHolder.a = keyHolder.b;
                }
                z6.a().f.r = true;

                h1.a = false;
                h1.b = 5;

                ff.b(new a_2$c(ff, 10000L, null));
                ff.b(new a_2$g(ff, true, false));
                ff.b(new a_2$e(ff, 0, this));
                ff.b(new a_2$f(ff, false));

                // Mark Init of Flurry is complete
                a_2.q.set(true);
            }
        }

        /*
         * Dump the heap to the external cache dir on OutOfMemoryError before passing the crash on
         */
        Thread.UncaughtExceptionHandler defaultUncaughtExceptionHandler = Thread.currentThread().getUncaughtExceptionHandler();
        // Installed on the thread running onCreate, the main thread, rather than as the default
        // handler. The previous handler is captured first so the crash still reaches it.
        Thread.currentThread().setUncaughtExceptionHandler((t, e) -> {
            Throwable cause = e;
            // Only an OutOfMemoryError thrown directly triggers the dump; one wrapped as the cause
            // of another throwable does not. A failed dump is ignored so the crash still goes on.
            if (cause instanceof OutOfMemoryError) {
                try {
                    Debug.dumpHprofData(new File(getContext().getExternalCacheDir(), "oom.hprof").getAbsolutePath());
                } catch (IOException io) {
                    // ignore
                }
            }
            if (defaultUncaughtExceptionHandler != null) {
                defaultUncaughtExceptionHandler.uncaughtException(t, cause);
            }
        });

        ProfileManager manager = ProfileManager.getInstance();
        for (Profile profile : manager.getProfiles()) {
            ProfileUtils.setup(profile);
        }

        // Registered after the profiles are set up. onTerminate unregisters it, but Android does
        // not call onTerminate on real devices, so the receiver stays registered for the life of
        // the process.
        registerReceiver(stateReceiver, ProxyStateListener.INTENT_FILTER);
    }

    @Override
    public void onTerminate() {
        unregisterReceiver(stateReceiver);
        super.onTerminate();
    }
}
