/*
 * Registers an anonymous ProxyStateListener on the application for its own intent filter and
 * records what two of its callbacks receive. A group selection and one TrafficMonitor pass must
 * each send an update that reaches the listener once the main looper is idled.
 */
package com.ixtetro.core.event;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.ixtetro.core.TrafficCounter;
import com.ixtetro.core.TrafficMonitor;
import com.ixtetro.core.profile.Profile;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ProxyStateListenerTest {
    Context context;
    /**
     * Filled by both callbacks and cleared between the two checks, so each check compares only its
     * own values.
     */
    final List<Object> received = new ArrayList<>();
    final ProxyStateListener listener = new ProxyStateListener() {
        @Override
        public void onProxyGroupChanged(Context c, String profileName, String groupName, String proxyName, boolean isReload) {
            received.addAll(Arrays.asList(profileName, groupName, proxyName, isReload));
        }

        @Override
        public void onTrafficUpdate(Context c, long upSpeed, long downSpeed, long upTotal, long downTotal) {
            received.addAll(Arrays.asList(upTotal, downTotal));
        }
    };

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        context.registerReceiver(listener, ProxyStateListener.INTENT_FILTER, Context.RECEIVER_NOT_EXPORTED);
    }

    @Test
    public void groupChoiceAndTrafficReachListeners() throws Exception {
        Profile profile = new Profile("Home", "[Proxy]\nA = direct\nB = reject\n[Proxy Group]\nG = select, A, B\n");
        // Index 1 picks B, the group's second member; the listener receives isReload as false
        // here.
        profile.proxyGroups.get("G").select("Home", 1, true, true);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("Home", "G", "B", false), received);

        received.clear();
        TrafficCounter.globalTx = 300;
        TrafficCounter.globalRx = 700;
        TrafficMonitor monitor = new TrafficMonitor(Looper.getMainLooper());
        monitor.running = true;
        // One pass runs directly on the test thread with running set. Its totals come from
        // globalTx and globalRx, 300 and 700, and the download speed it publishes reads 0.
        monitor.run();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList(300L, 700L), received);
        assertEquals(0, TrafficMonitor.speed.getValue().getDownload());
        monitor.running = false;
    }
}
