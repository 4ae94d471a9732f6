/*
 * Installs four packages and checks the bypass-apps screen. At first only non-system apps that
 * request INTERNET are listed. A tapped row goes into the stored bypass set, search filters the
 * rows, select-all adds each shown app, and the system-apps menu lists the system package too. The
 * checked state follows the set in AppPrefs, so it survives filtering and reloading.
 */
package com.ixtetro.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.*;

import android.app.*;
import android.content.pm.*;
import com.ixtetro.*;
import com.ixtetro.core.common.*;
import java.util.*;
import org.junit.*;
import org.junit.runner.*;
import org.robolectric.*;

@RunWith(RobolectricTestRunner.class)
public class BypassAppsActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Registers a package with the shadow package manager; system sets FLAG_SYSTEM.
     */
    private void install(String packageName, String label, boolean system, String... permissions) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.requestedPermissions = permissions;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.nonLocalizedLabel = label;
        info.applicationInfo.flags = system ? ApplicationInfo.FLAG_SYSTEM : 0;
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    @Test
    public void appsAreListedSearchedAndToggledIntoTheBypassSet() {
        install("org.example.browser", "Browser", false, "android.permission.INTERNET");
        install("org.example.chat", "Chat", false, "android.permission.INTERNET");
        install("org.example.notes", "Notes", false, "android.permission.CAMERA");
        install("org.example.system", "System", true, "android.permission.INTERNET");
        BypassAppsActivity screen = Screens.launched(BypassAppsActivity.class, BypassAppsActivity::launch).get();
        Screens.waitFor(() -> screen.adapter != null);
        // Notes lacks INTERNET and System is a system app, so two rows remain, with Browser first.
        assertEquals(2, screen.mList.getCount());
        assertEquals("org.example.browser", screen.adapter.getItem(0).packageName);

        // Clicking position 1, Chat, stores only its package, and select-all stays unchecked
        // because not every row is checked.
        screen.mList.performItemClick(null, 1, 1);
        assertEquals(Collections.singleton("org.example.chat"), AppPrefs.getBypassApps());
        assertFalse(screen.mSelectAll.isChecked());

        shadowOf(screen).clickMenuItem(R.id.search);
        screen.mSearchEdit.setText("brow");
        Screens.waitFor(() -> screen.mList.getCount() == 1);
        // The filtered list holds only Browser, which is unchecked, so select-all checks it and
        // adds it to the set.
        assertFalse(screen.mList.isItemChecked(0));
        screen.mSelectAll.setChecked(true);
        assertEquals(new HashSet<>(Arrays.asList("org.example.browser", "org.example.chat")), AppPrefs.getBypassApps());

        screen.onBackPressed();
        Screens.waitFor(() -> screen.mList.getCount() == 2);
        shadowOf(screen).clickMenuItem(R.id.system_apps);
        Screens.waitFor(() -> screen.mList.getCount() == 3);
        // With system apps shown there are three rows; the first is checked and the third is not.
        assertTrue(screen.mList.isItemChecked(0));
        assertFalse(screen.mList.isItemChecked(2));
    }
}
