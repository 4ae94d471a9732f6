/*
 * Checks the application object Robolectric creates and how it reacts to ProxyStateListener
 * broadcasts. Starting it sets up a low-importance notification channel named vpn and leaves
 * Answers.getInstance non-null. A profile-updated broadcast then produces a toast. A stopped
 * broadcast while vpnRunning is set starts SurfboardVpnService again and clears the flag.
 */
package com.ixtetro.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;

import com.crashlytics.android.answers.Answers;
import com.ixtetro.SurfboardVpnService;
import com.ixtetro.core.event.ProxyStateListener;
import com.ixtetro.core.manager.ProfileManager;
import com.ixtetro.core.profile.Profile;
import com.ixtetro.utils.DnsUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SurfboardApplicationTest {
    @Test
    public void startsTheAppAndFollowsProfileAndRestartBroadcasts() throws Exception {
        SurfboardApplication app = (SurfboardApplication) RuntimeEnvironment.getApplication();
        assertEquals(NotificationManager.IMPORTANCE_LOW,
                app.getSystemService(NotificationManager.class).getNotificationChannel("vpn").getImportance());
        assertNotNull(Answers.getInstance());
        assertEquals("", DnsUtils.jni_getprop("ro.unknown")); // libsurfboard.so is loaded

        ProxyStateListener.notifyProfileUpdated("Home");
        // The broadcast is handled on the main looper, so the toast exists only after idling.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Profile Home updated", ShadowToast.getTextOfLatestToast());

        // a restart: the VPN is started again once the stopped broadcast comes
        ProfileManager.getInstance().saveProfile(new Profile("Home", "[Proxy]\nA = direct\n"));
        ProfileManager.getInstance().selectProfile("Home");
        // Setting vpnRunning first makes the stopped broadcast count as the end of a restart; the
        // app clears the flag again, as the last assert checks.
        app.vpnRunning = true;
        ProxyStateListener.notifyStopped();
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(SurfboardVpnService.class.getName(), started.getComponent().getClassName());
        assertFalse(app.vpnRunning);
    }
}
