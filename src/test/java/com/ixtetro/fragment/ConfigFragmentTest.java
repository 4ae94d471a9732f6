/*
 * Drives ConfigFragment hosted in a plain activity. With no profile it shows only the not_profile
 * text; with one it adds a ProxyGroupView per group. Each view's radio buttons pick a proxy, its
 * title click collapses the list and stores that choice, and its benchmark button tests members
 * against the local HTTP server. In global outbound mode the view shows the GLOBAL group alone.
 */
package com.ixtetro.fragment;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.*;

import android.os.*;
import android.view.*;
import android.widget.*;
import com.ixtetro.*;
import com.ixtetro.activity.*;
import com.ixtetro.core.common.*;
import com.ixtetro.core.manager.*;
import com.ixtetro.widget.*;
import java.net.*;
import java.time.*;
import org.junit.*;
import org.junit.runner.*;
import org.robolectric.*;
import stubs.http.*;

@RunWith(RobolectricTestRunner.class)
public class ConfigFragmentTest {
    /**
     * The label of the index-th radio button: the member name, plus the test result on a second
     * line once tested.
     */
    private static String text(ProxyGroupView view, int index) {
        return ((RadioButton) view.mRadioGroup.getChildAt(index)).getText().toString();
    }

    @Test
    public void groupsAreShownPickedCollapsedAndUrlTested() throws Exception {
        ConfigFragment empty = Screens.hosted(new ConfigFragment());
        assertEquals(empty.getString(R.string.not_profile), empty.mInfo.getText().toString());

        HttpStandIn standIn = HttpStandIn.start();
        try {
            int port = URI.create(standIn.baseUrl()).getPort();
            // near points at the local server and far at port 1, which the test expects to fail,
            // as the Failed label below confirms.
            Screens.selected("Home", "[Proxy]\nnear = http, 127.0.0.1, " + port + "\nfar = http, 127.0.0.1, 1\n"
                    + "[Proxy Group]\nProxy = select, near, far\nAuto = url-test, far, near, url=" + standIn.baseUrl()
                    + "ip-info\n[Rule]\nFINAL,Proxy\n");
            ConfigFragment tab = Screens.hosted(new ConfigFragment());
            assertEquals(View.GONE, tab.mInfo.getVisibility());
            assertEquals(2, tab.mContainer.getChildCount());
            ProxyGroupView proxy = (ProxyGroupView) tab.mContainer.getChildAt(0);
            assertEquals("Proxy(near)", proxy.mTitle.getText().toString());

            proxy.mRadioGroup.getChildAt(1).performClick();
            // The title follows the click at once; the stored selection is read only after the
            // looper runs.
            assertEquals("Proxy(far)", proxy.mTitle.getText().toString());
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals("far", ProfileManager.getInstance().getCurrentProfile().proxyGroups.get("Proxy").getSelected());

            proxy.mTitle.performClick();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            assertEquals(View.GONE, proxy.mRadioGroup.getVisibility());
            assertFalse(AppPrefs.getPreferences().getBoolean("proxygroup_expand_Proxy", true));

            AppPrefs.getPreferences().edit().putString("test_method", "1").commit();
            ProxyGroupView auto = (ProxyGroupView) tab.mContainer.getChildAt(1);
            auto.mBenchmark.performClick();
            // The test finishes on other threads, so this polls until near, the member that
            // answers, is selected and its label ends in a time.
            Screens.waitFor(() -> "near".equals(auto.group.getSelected()) && text(auto, 1).endsWith("ms)"));
            assertEquals("far\n(Failed)", text(auto, 0));
            assertEquals("Auto(near)", auto.mTitle.getText().toString());

            AppPrefs.getPreferences().edit().putString("outbound_mode", "global").commit();
            ConfigFragment global = Screens.hosted(new ConfigFragment());
            assertEquals(1, global.mContainer.getChildCount());
            assertEquals("GLOBAL", ((ProxyGroupView) global.mContainer.getChildAt(0)).group.name);
        } finally {
            standIn.stop();
        }
    }
}
