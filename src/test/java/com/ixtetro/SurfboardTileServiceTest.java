/*
 * Checks that the quick settings tile follows proxy start and stop notifications while listening,
 * and that a click starts MainActivity. Each state change is asserted only after the main looper
 * has run its queued work.
 */
package com.ixtetro;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.service.quicksettings.Tile;

import com.ixtetro.activity.MainActivity;
import com.ixtetro.core.event.ProxyStateListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SurfboardTileServiceTest {
    @Test
    public void followsTheVpnAndOpensTheApp() {
        SurfboardTileService tile = Robolectric.buildService(SurfboardTileService.class).create().get();
        // Clears the static service instance, so the tile's first state reads inactive.
        SurfboardVpnService.instance = null;
        tile.onStartListening();
        assertEquals(Tile.STATE_INACTIVE, tile.getQsTile().getState());
        ProxyStateListener.notifyStarted();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Tile.STATE_ACTIVE, tile.getQsTile().getState());
        ProxyStateListener.notifyStopped();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Tile.STATE_INACTIVE, tile.getQsTile().getState());
        tile.onStopListening();

        // After listening has stopped, a click still opens the app; the test reads the next
        // activity the application started.
        tile.onClick();
        assertEquals(MainActivity.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
    }
}
