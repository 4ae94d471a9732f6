/*
 * Drives the VPN switch fragment under Robolectric. The first test follows a switch press through
 * the service start, the started and stopped broadcasts, the traffic figures and the outbound mode
 * radio group. The second test checks that a strictly managed profile past its interval must be
 * updated before toggleVpn lets the VPN start. The fragment reacts to ProxyStateListener
 * broadcasts, so each notify call is followed by idling the main looper before its effect is
 * checked.
 */
package com.ixtetro.fragment;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.*;

import android.app.*;
import android.content.*;
import android.os.*;
import android.view.*;
import com.ixtetro.*;
import com.ixtetro.activity.*;
import com.ixtetro.core.common.*;
import com.ixtetro.core.event.*;
import com.ixtetro.core.manager.*;
import java.io.*;
import java.util.*;
import org.junit.*;
import org.junit.runner.*;
import org.robolectric.*;
import org.robolectric.shadows.*;
import stubs.http.*;

@RunWith(RobolectricTestRunner.class)
public class SwitchFragmentTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Outbound modes received by the listener during a test, in order of arrival.
     */
    private final List<String> modes = new ArrayList<>();

    @After
    public void tearDown() {
        // Clears the static service instance the first test sets, so it does not reach the next
        // test.
        SurfboardVpnService.instance = null;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void switchStartsTheVpnShowsItsStateAndSendsTheOutboundMode() throws Exception {
        Screens.selected("Home", "[Rule]\nFINAL,DIRECT\n");
        // A null prepare result means VPN consent is already given, so pressing the switch starts
        // the service without asking.
        ShadowVpnService.setPrepareResult(null);
        app.registerReceiver(new ProxyStateListener() {
            @Override
            public void onOutboundModeChanged(Context context, String mode) {
                modes.add(mode);
            }
        }, ProxyStateListener.INTENT_FILTER);
        SwitchFragment tab = Screens.hosted(new SwitchFragment());
        assertEquals(View.VISIBLE, tab.mSwitch.getVisibility());

        tab.mSwitch.performClick();
        assertEquals(SurfboardVpnService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());
        // The switch stays disabled between the start request and the started broadcast.
        assertFalse(tab.mSwitch.isEnabled());

        SurfboardVpnService.instance = Robolectric.buildService(SurfboardVpnService.class).get();
        ProxyStateListener.notifyStarted();
        // The first figure appears as the upload rate and the fourth in the info line. Both use
        // units of 1000 bytes, so 2048 shows as 2.05 kB/s and 8192 as 8.19 kB.
        ProxyStateListener.notifyTrafficUpdate(2048, 1024, 4096, 8192);
        idle();
        assertTrue(tab.mSwitch.isEnabled());
        assertEquals(View.VISIBLE, tab.mContainer.getVisibility());
        assertTrue(tab.mSpeed.getText().toString().startsWith("\u25b2 2.05 kB/s"));
        assertTrue(tab.mInfo.getText().toString().contains("-> 8.19 kB"));

        // The second press stops the VPN without starting the service again.
        tab.mSwitch.performClick();
        assertNull(shadowOf(app).getNextStartedService());
        ProxyStateListener.notifyStopped();
        idle();
        assertEquals(View.GONE, tab.mContainer.getVisibility());

        // Checking an already checked button does not fire RadioGroup's change listener, so
        // exactly one global broadcast is expected.
        tab.mOutboundModeGroup.check(R.id.global);
        tab.mOutboundModeGroup.check(R.id.global);
        idle();
        assertEquals("global", AppPrefs.getOutboundMode());
        assertEquals(List.of("global"), modes);
    }

    @Test
    public void strictlyExpiredProfileIsUpdatedBeforeUse() throws Exception {
        HttpStandIn standIn = HttpStandIn.start();
        try {
            // This profile expires while the app runs: the app start's update of managed profiles is not run.
            androidx.work.WorkManager.getInstance(app).cancelUniqueWork("update_external_resources").getResult().get();
            String url = standIn.baseUrl() + "profile?proxy=Work&server=127.0.0.1&port=1&interval=60";
            // A managed profile with a 60 s interval and strict=true, whose update is expected to
            // bring a single proxy named Work.
            Screens.selected("Work", "#!MANAGED-CONFIG " + url + " interval=60 strict=true\n[Rule]\nFINAL,DIRECT\n");
            // Dated 120 s back, twice the interval, so the profile counts as expired once it is
            // reloaded.
            new File(app.getFilesDir(), "profiles/Work.conf").setLastModified(System.currentTimeMillis() - 120_000);
            ProfileManager.getInstance().reloadProfile("Work");
            SwitchFragment tab = Screens.hosted(new SwitchFragment());

            // toggleVpn refuses to start and shows a dialog. With strict set, the dialog's neutral
            // button is hidden.
            assertFalse(tab.toggleVpn());
            assertEquals(View.GONE, Screens.dialog().getButton(DialogInterface.BUTTON_NEUTRAL).getVisibility());
            Screens.press(DialogInterface.BUTTON_POSITIVE);
            // The positive button updates the profile to one with a single proxy; only after that
            // does toggleVpn return true.
            Screens.waitFor(() -> ProfileManager.getInstance().getCurrentProfile().proxies.size() == 1);
            assertEquals("Work", ProfileManager.getInstance().getCurrentProfile().proxies.get(0).name);
            assertTrue(tab.toggleVpn());
        } finally {
            standIn.stop();
        }
    }
}
