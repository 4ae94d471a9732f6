package com.ixtetro.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.hardware.camera2.CameraManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import com.ixtetro.R;
import com.ixtetro.SurfboardVpnService;
import com.ixtetro.activity.EditProfileActivity;
import com.ixtetro.activity.ScannerActivity;
import com.ixtetro.activity.Screens;
import com.ixtetro.core.SurfboardApplication;
import com.ixtetro.core.event.ProxyStateListener;
import com.ixtetro.core.manager.ProfileManager;
import com.ixtetro.core.profile.Profile;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import stubs.http.HttpStandIn;

@RunWith(RobolectricTestRunner.class)
public class ProfileFragmentTest {
    private static final String RULES = "[Rule]\nFINAL,DIRECT\n";
    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        SurfboardVpnService.instance = null;
    }

    private static List<String> names(ProfileFragment tab) {
        List<String> names = new ArrayList<>();
        for (Profile profile : tab.adapter.profiles) {
            names.add(profile.name);
        }
        return names;
    }

    private static ProfileFragment.Holder row(ProfileFragment tab, int position) {
        View list = tab.mRecyclerView;
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        return (ProfileFragment.Holder) tab.mRecyclerView.findViewHolderForAdapterPosition(position);
    }

    /** Runs a row menu item and confirms its dialog, with {@code name} typed when it asks for one. */
    private static void menu(ProfileFragment tab, String profile, int item, String name) {
        tab.new ProfileMenuListener(profile).onMenuItemClick(new RoboMenuItem(item));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        if (name != null) {
            ((EditText) dialog.findViewById(R.id.edit)).setText(name);
        }
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    private static void click(View view) {
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void profilesAreListedSelectedClonedRenamedAndDeleted() throws Exception {
        ProfileManager.getInstance().saveProfile(new Profile("Office", RULES));
        Screens.selected("Home", "[Proxy]\nhk = http, 127.0.0.1, 8080\n" + RULES);
        ProfileFragment tab = Screens.hosted(new ProfileFragment());
        Screens.waitFor(() -> names(tab).equals(List.of("Home", "Office")));
        assertTrue(row(tab, 0).check.isChecked());
        assertEquals("1 proxies, 1 rules", row(tab, 0).desc.getText().toString());

        SurfboardVpnService.instance = Robolectric.buildService(SurfboardVpnService.class).get();
        row(tab, 1).itemView.performClick();
        assertEquals("Office", ProfileManager.getInstance().getCurrentProfile().name);
        assertFalse(row(tab, 0).check.isChecked());
        assertTrue(row(tab, 1).check.isChecked());
        assertTrue(SurfboardApplication.instance.vpnRunning);

        menu(tab, "Office", R.id.clone, "Lab");
        Screens.waitFor(() -> names(tab).equals(List.of("Home", "Lab", "Office")));
        menu(tab, "Office", R.id.rename, "Work");
        Screens.waitFor(() -> names(tab).equals(List.of("Home", "Lab", "Work")));
        assertEquals("Work", ProfileManager.getInstance().getCurrentProfile().name);
        menu(tab, "Lab", R.id.delete, null);
        Screens.waitFor(() -> names(tab).equals(List.of("Home", "Work")));
    }

    @Test
    public void profilesAreAddedImportedDownloadedUpdatedSharedAndScanned() throws Exception {
        HttpStandIn standIn = HttpStandIn.start();
        try {
            Intent pick = new Intent(Intent.ACTION_GET_CONTENT).setType("*/*").addCategory(Intent.CATEGORY_OPENABLE);
            Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain");
            PackageManager pm = app.getPackageManager();
            shadowOf(pm).addResolveInfoForIntent(pick, handler("files"));
            shadowOf(pm).addResolveInfoForIntent(send, handler("mail"));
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
            host.receiveResult(picking, Activity.RESULT_OK, new Intent().setData(file));
            assertEquals(file, host.getNextStartedActivity().getData());

            String url = standIn.baseUrl() + "profiles/Lab.conf";
            ((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText("", url));
            click(tab.getView().findViewById(R.id.url));
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            assertEquals(url, ((EditText) dialog.findViewById(R.id.edit)).getText().toString());
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            Screens.waitFor(() -> names(tab).contains("Lab"));
            assertEquals(url, ProfileManager.findProfile("Lab").updateInfo.url);

            List<String> updated = new ArrayList<>();
            app.registerReceiver(new ProxyStateListener() {
                @Override
                public void onProfileUpdated(Context context, String name) {
                    updated.add(name);
                }
            }, ProxyStateListener.INTENT_FILTER);
            tab.new ProfileMenuListener("Lab").onMenuItemClick(new RoboMenuItem(R.id.update));
            Screens.waitFor(() -> updated.equals(List.of("Lab")));

            tab.new ProfileMenuListener("Lab").onMenuItemClick(new RoboMenuItem(R.id.share));
            Screens.waitFor(() -> host.peekNextStartedActivity() != null);
            Uri shared = host.getNextStartedActivity().getParcelableExtra(Intent.EXTRA_STREAM);
            assertEquals("content://com.ixtetro.logcat_fileprovider/profiles/Lab.conf", shared.toString());

            click(tab.mScanButton);
            ShadowActivity.PermissionsRequest request = host.getLastRequestedPermission();
            activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                    new int[] {PackageManager.PERMISSION_GRANTED});
            assertEquals(ScannerActivity.class.getName(), host.getNextStartedActivity().getComponent().getClassName());
        } finally {
            standIn.stop();
        }
    }

    private static ResolveInfo handler(String name) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "org.example." + name;
        info.activityInfo.name = name;
        return info;
    }
}
