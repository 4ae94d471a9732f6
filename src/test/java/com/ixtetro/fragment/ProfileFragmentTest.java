/*
 * Drives the profile list fragment under Robolectric through two flows. The first lists, selects,
 * clones, renames and deletes saved profiles. The second adds profiles by editor, file pick and
 * URL download, then updates, shares and scans them. The helpers names, row, menu and click turn
 * adapter state, dialogs and Robolectric's main looper into short steps. menu calls a row's
 * ProfileMenuListener directly with a RoboMenuItem instead of opening the popup, then answers the
 * dialog it shows. Each test sets profiles up before hosting the fragment and polls adapter
 * contents with Screens.waitFor, because list changes are only checked after waiting.
 */
package com.ixtetro.fragment;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.*;

import android.app.*;
import android.content.*;
import android.content.pm.*;
import android.hardware.camera2.*;
import android.net.*;
import android.os.*;
import android.view.*;
import android.widget.*;
import com.ixtetro.*;
import com.ixtetro.activity.*;
import com.ixtetro.core.*;
import com.ixtetro.core.event.*;
import com.ixtetro.core.manager.*;
import com.ixtetro.core.profile.*;
import java.util.*;
import java.util.stream.*;
import org.junit.*;
import org.junit.runner.*;
import org.robolectric.*;
import org.robolectric.fakes.*;
import org.robolectric.shadows.*;
import stubs.http.*;

@RunWith(RobolectricTestRunner.class)
public class ProfileFragmentTest {
    /**
     * Minimal rule section: a single FINAL rule that sends everything DIRECT, used as the body of
     * each test profile.
     */
    private static final String RULES = "[Rule]\nFINAL,DIRECT\n";
    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        // Clearing the static field keeps the service instance that the first test sets from
        // carrying into the next test.
        SurfboardVpnService.instance = null;
    }

    private static List<String> names(ProfileFragment tab) {
        // Names come back in adapter order, so the expected lists in the tests also check the
        // order in which rows are shown.
        return tab.adapter.profiles.stream().map(profile -> profile.name).collect(Collectors.toList());
    }

    private static ProfileFragment.Holder row(ProfileFragment tab, int position) {
        return Screens.row(tab.mRecyclerView, position);
    }

    /** Runs a row menu item and confirms its dialog, with {@code name} typed when it asks for one. */
    private static void menu(ProfileFragment tab, String profile, int item, String name) {
        tab.new ProfileMenuListener(profile).onMenuItemClick(new RoboMenuItem(item));
        // Delete passes null, because its dialog only asks for confirmation.
        if (name != null) {
            ((EditText) Screens.dialog().findViewById(R.id.edit)).setText(name);
        }
        Screens.press(DialogInterface.BUTTON_POSITIVE);
    }

    private static void click(View view) {
        view.performClick();
        // A click can post work to the main looper, and idling runs that work before the test
        // checks what was started.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void profilesAreListedSelectedClonedRenamedAndDeleted() throws Exception {
        ProfileManager.getInstance().saveProfile(new Profile("Office", RULES));
        Screens.selected("Home", "[Proxy]\nhk = http, 127.0.0.1, 8080\n" + RULES);
        ProfileFragment tab = Screens.hosted(new ProfileFragment());
        // The list fills after hosting, so the test waits for it. Home before Office here, and
        // Home, Lab, Office later, follow alphabetical order.
        Screens.waitFor(() -> names(tab).equals(List.of("Home", "Office")));
        assertTrue(row(tab, 0).check.isChecked());
        // Home's text has one proxy line (hk) and one rule line, which gives the counts shown.
        assertEquals("1 proxies, 1 rules", row(tab, 0).desc.getText().toString());

        // Gives the fragment a service instance while the selection changes; the last assertion of
        // this block expects the app to report the VPN as running.
        SurfboardVpnService.instance = Robolectric.buildService(SurfboardVpnService.class).get();
        row(tab, 1).itemView.performClick();
        assertEquals("Office", ProfileManager.getInstance().getCurrentProfile().name);
        assertFalse(row(tab, 0).check.isChecked());
        assertTrue(row(tab, 1).check.isChecked());
        assertTrue(SurfboardApplication.instance.vpnRunning);

        // Cloning Office as Lab keeps Office and puts Lab between Home and Office.
        menu(tab, "Office", R.id.clone, "Lab");
        Screens.waitFor(() -> names(tab).equals(List.of("Home", "Lab", "Office")));
        // Office has been the selected profile since the row click, so renaming it to Work must
        // also rename the current profile.
        menu(tab, "Office", R.id.rename, "Work");
        Screens.waitFor(() -> names(tab).equals(List.of("Home", "Lab", "Work")));
        assertEquals("Work", ProfileManager.getInstance().getCurrentProfile().name);
        menu(tab, "Lab", R.id.delete, null);
        Screens.waitFor(() -> names(tab).equals(List.of("Home", "Work")));
    }

    @Test
    public void profilesAreAddedImportedDownloadedUpdatedSharedAndScanned() throws Exception {
        // Started before any download and stopped in finally, so a failing assertion still stops
        // it.
        HttpStandIn standIn = HttpStandIn.start();
        try {
            // Registers handlers for the file picker and share intents, so the fragment's starts
            // of those intents resolve.
            Screens.handles(new Intent(Intent.ACTION_GET_CONTENT).setType("*/*").addCategory(Intent.CATEGORY_OPENABLE), "files");
            Screens.handles(new Intent(Intent.ACTION_SEND).setType("text/plain"), "mail");
            // A camera with default characteristics for the scan step at the end.
            shadowOf((CameraManager) app.getSystemService(Context.CAMERA_SERVICE))
                    .addCamera("0", ShadowCameraCharacteristics.newCameraCharacteristics());
            ProfileFragment tab = Screens.hosted(new ProfileFragment());
            Activity activity = tab.requireActivity();
            ShadowActivity host = shadowOf(activity);

            click(tab.getView().findViewById(R.id.add));
            assertEquals(EditProfileActivity.class.getName(), host.getNextStartedActivity().getComponent().getClassName());
            click(tab.mPickFile);
            Uri file = Uri.parse("content://files/Home.conf");
            Intent picking = host.getNextStartedActivity();
            assertEquals(Intent.ACTION_GET_CONTENT, picking.getAction());
            // The picker's result carries a content URI. The fragment then starts an activity with
            // that same URI as its data, which the next line asserts.
            host.receiveResult(picking, Activity.RESULT_OK, new Intent().setData(file));
            assertEquals(file, host.getNextStartedActivity().getData());

            // A URL on the test server. The clipboard is set to it so the URL dialog opens already
            // filled in, as the assertion after the click checks.
            String url = standIn.baseUrl() + "profile?proxy=hk&server=127.0.0.1&port=1&interval=86400";
            ((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText("", url));
            click(tab.getView().findViewById(R.id.url));
            assertEquals(url, ((EditText) Screens.dialog().findViewById(R.id.edit)).getText().toString());
            Screens.press(DialogInterface.BUTTON_POSITIVE);
            // The download finishes later, and the new profile shows up in the list under the name
            // profile.
            Screens.waitFor(() -> names(tab).contains("profile"));
            // The saved profile keeps the URL it was downloaded from.
            assertEquals(url, ProfileManager.findProfile("profile").updateInfo.url);

            List<String> updated = new ArrayList<>();
            // Registered before the update so the update's broadcast is not missed; the listener
            // records the name of each updated profile.
            app.registerReceiver(new ProxyStateListener() {
                @Override
                public void onProfileUpdated(Context context, String name) {
                    updated.add(name);
                }
            }, ProxyStateListener.INTENT_FILTER);
            tab.new ProfileMenuListener("profile").onMenuItemClick(new RoboMenuItem(R.id.update));
            // Exactly one update, for profile, is expected.
            Screens.waitFor(() -> updated.equals(List.of("profile")));

            tab.new ProfileMenuListener("profile").onMenuItemClick(new RoboMenuItem(R.id.share));
            // Sharing starts its intent later, so the test peeks until an intent is queued before
            // it takes one.
            Screens.waitFor(() -> host.peekNextStartedActivity() != null);
            Uri shared = host.getNextStartedActivity().getParcelableExtra(Intent.EXTRA_STREAM);
            // The profile file is shared through a FileProvider URI under the profiles path, named
            // after the profile with a .conf suffix.
            assertEquals("content://com.ixtetro.logcat_fileprovider/profiles/profile.conf", shared.toString());

            click(tab.mScanButton);
            // Robolectric only records the permission request, so the test answers it with a
            // grant, after which the scanner opens.
            ShadowActivity.PermissionsRequest request = host.getLastRequestedPermission();
            activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                    new int[] {PackageManager.PERMISSION_GRANTED});
            assertEquals(ScannerActivity.class.getName(), host.getNextStartedActivity().getComponent().getClassName());
        } finally {
            standIn.stop();
        }
    }
}
