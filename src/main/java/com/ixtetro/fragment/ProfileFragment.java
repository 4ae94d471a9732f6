package com.ixtetro.fragment;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertController;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.widget.ContentLoadingProgressBar;
import androidx.recyclerview.widget.RecyclerView;

import b.b.k.i_2;
import b.g.d.a_2;
import b.g.e.b_2;
import b.j.d.d_2;
import b.j.d.n;
import b.r.d.p;
import b.r.d.r;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.crashlytics.android.Crashlytics;
import com.ixtetro.R;
import com.ixtetro.SurfboardVpnService;
import com.ixtetro.TestResult;
import com.ixtetro.activity.EditProfileActivity;
import com.ixtetro.activity.ScannerActivity;
import com.ixtetro.core.SurfboardApplication;
import com.ixtetro.export.ProfileExportTask;
import com.ixtetro.manager.ProfileManager;
import com.ixtetro.model.Profile;
import com.ixtetro.remote.RemoteProfileFetcher;
import com.ixtetro.sync.ProfileChangeNotifier;
import com.ixtetro.ui.BaseFragment;
import com.ixtetro.ui.CloneProfileTask;
import com.ixtetro.ui.DeleteProfileTask;
import com.ixtetro.ui.ProfileDownloader;
import com.ixtetro.ui.RenameProfileTask;
import com.ixtetro.vpn.ProxyStateListener;
import com.github.clans.fab.FloatingActionButton;
import com.github.clans.fab.FloatingActionMenu;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.analytics.FirebaseAnalytics;

import e.h.a.a.j.a.q6;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Lists the stored profiles, lets the user pick the active one, and offers add, scan, file, URL,
 * clone, rename, delete, share and update actions. It is its own menu toggle listener, handled in
 * b(boolean).
 */
public class ProfileFragment extends BaseFragment implements FloatingActionMenu.c_2 {

    /**
     * Both request codes must stay below 65536, because requestCameraPermission packs a fragment
     * index into the bits above 16.
     */
    private static final int REQUEST_CODE_PERMISSION_CAMERA = 10086;
    private static final int REQUEST_CODE_CHOOSE_FILE = 10087;
    @BindView
    public CoordinatorLayout mLayout;
    @BindView
    public ContentLoadingProgressBar mLoading;
    @BindView
    public RecyclerView mRecyclerView;
    @BindView
    public FloatingActionMenu mMenu;
    @BindView
    public FloatingActionButton mScanButton;
    @BindView
    public FloatingActionButton mPickFile;
    public ProfileAdapter adapter = new ProfileAdapter();
    public Intent pickFileIntent;
    public ProxyStateListener vpnRestartReceiver = new ProxyStateListener() {
        @Override
        public void onVpnRestarted(Context context) {
            showMessageOnUiThread(ProfileFragment.this, "VPN restarted");
        }
    };

    /**
     * Reloads the list on SERIAL_EXECUTOR, the same executor the clone, delete and rename tasks
     * use. Tasks there run one at a time in submission order, so a reload queued after one of them
     * sees its result.
     */
    @Override
    @SuppressLint("StaticFieldLeak")
    public void D() {
        L = true;
        new AsyncTask<Void, Void, List<Profile>>() {
            @Override
            protected List<Profile> doInBackground(Void... params) {
                return ProfileManager.getInstance().getProfiles();
            }

            // Runs on the main thread. The profile list is replaced rather than merged, and the
            // whole adapter is refreshed.
            @Override
            protected void onPostExecute(List<Profile> profiles) {
                mLoading.a();
                if (adapter != null) {
                    adapter.profiles = profiles;
                    adapter.a.b();
                }
            }
        }.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
    }

    /**
     * Asks for the camera permission with a request code that carries this fragment's index, so
     * the result comes back to a(int, String[], int[]) here. Throws IllegalStateException when z
     * is null.
     */
    public final void requestCameraPermission() {
        String[] permissions = { Manifest.permission.CAMERA };
        n host = this.z;
        if (host == null) {
            throw new IllegalStateException("Fragment " + this + " not attached to Activity");
        }
        d_2 activity = this.h();
        d_2.b(REQUEST_CODE_PERMISSION_CAMERA);
        // With index 0 the code is (0 + 1 << 16) + 10086 = 65536 + 10086 = 75622. Shift binds
        // looser than plus, so the +1 is added before shifting. The flag is set only for the
        // duration of the call, and finally clears it even if the request throws.
        try {
            activity.s = true;
            // The fragment's index is packed into the upper bits so the result is routed back here.
            a_2.a(activity, permissions, (activity.a(this) + 1 << 16) + REQUEST_CODE_PERMISSION_CAMERA);
        } finally {
            activity.s = false;
        }
    }

    @Override
    public View a(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_profile, container, false);
        ButterKnife.a(this, view);
        return view;
    }

    /**
     * Builds the file picker intent before the view setup queries it, then registers the VPN
     * restart receiver. z() undoes the registration under the same k() != null guard.
     */
    @Override
    public void b(Bundle savedInstanceState) {
        super.b(savedInstanceState);
        this.pickFileIntent = new Intent("android.intent.action.GET_CONTENT");
        this.pickFileIntent.setType("*/*");
        this.pickFileIntent.addCategory("android.intent.category.OPENABLE");
        if (this.k() != null) {
            this.k().registerReceiver(this.vpnRestartReceiver, ProxyStateListener.VPN_RESTARTED_FILTER);
        }

    }

    @Override
    public void z() {
        if (this.k() != null) {
            this.k().unregisterReceiver(this.vpnRestartReceiver);
        }

        super.z();
    }

    /**
     * Wires up the list and trims the floating menu to the actions this device supports. Nothing
     * happens when k() is null.
     */
    @Override
    public void a(View view, Bundle savedInstanceState) {
        if (this.k() != null) {
            boolean hasCamera = false;
            this.mRecyclerView.addItemDecoration(new r(this.k(), 1));
            this.mRecyclerView.setItemAnimator(new p());
            this.mRecyclerView.setAdapter(this.adapter);
            CameraManager manager = (CameraManager) a.a.a.b.a_2.f().getSystemService(Context.CAMERA_SERVICE);

            // A CameraAccessException is logged and reported, and the device is then treated as
            // having no camera.
            try {
                hasCamera = manager != null && manager.getCameraIdList().length > 0;
            } catch (CameraAccessException e) {
                e.printStackTrace();
                Crashlytics.logException(e);
            }

            // Drop menu entries that cannot work on this device.
            if (!hasCamera) {
                // The label is a separate child of the menu, so it is removed along with its
                // button. p drops by one for each removed button.
                this.mMenu.removeView(this.mScanButton.getLabelView());
                this.mMenu.removeView(this.mScanButton);
                this.mMenu.p--;
            }

            // An empty result means no installed activity can handle the picker intent, so the
            // file button is dropped.
            if (this.k().getPackageManager().queryIntentActivities(this.pickFileIntent, 0).isEmpty()) {
                this.mMenu.removeView(this.mPickFile.getLabelView());
                this.mMenu.removeView(this.mPickFile);
                this.mMenu.p--;
            }

            this.mMenu.setOnMenuToggleListener(this);
        }
    }

    public void onAddClicked(View view) {
        if (this.k() != null) {
            EditProfileActivity.launch(this.k());
            this.mMenu.a(true);
        }
    }

    /**
     * The picked file comes back through a(int, int, Intent) with REQUEST_CODE_CHOOSE_FILE.
     */
    public void onFileClicked(View view) {
        this.a(this.pickFileIntent, REQUEST_CODE_CHOOSE_FILE);
        this.mMenu.a(true);
    }

    /**
     * Opens a dialog for a profile URL. The field is prefilled from the first clipboard item when
     * that item yields non-empty text.
     */
    public void onUrlClicked(View view) {
        if (this.k() != null) {
            View root = View.inflate(this.k(), R.layout.dialog_fetch_from_url, (ViewGroup)null);
            EditText editText = root.findViewById(R.id.edit);
            String text = null;
            ClipboardManager clipboardManager = (ClipboardManager) a.a.a.b.a_2.f().getSystemService(Context.CLIPBOARD_SERVICE);
            if (clipboardManager != null) {
                ClipData data = clipboardManager.getPrimaryClip();
                if (data != null && data.getItemCount() > 0) {
                    // coerceToText also turns URI and intent clips into text, so non-text clips
                    // can still prefill the field.
                    text = data.getItemAt(0).coerceToText(a.a.a.b.a_2.f()).toString();
                }
            }

            if (!TextUtils.isEmpty(text)) {
                editText.setText(text);
            }

            i_2.a_2 builder = new i_2.a_2(this.k());
            builder.b(R.string.download_from_url);
            AlertController.b_2 params = builder.a;
            params.w = root;
            params.v = 0;
            params.x = false;
            builder.b(R.string.download, (dialog, which) -> onDownloadFromUrlClicked(editText, dialog, which));
            builder.a(R.string.cancel, null);
            builder.b();
            this.mMenu.a(true);
        }
    }

    // While the menu is open, a click on its background closes it.
    public void b(boolean open) {
        if (open) {
            this.mMenu.setOnClickListener(v -> {
                if (mMenu.q) {
                    mMenu.a(true);
                }
            });
        } else {
            this.mMenu.setOnClickListener(null);
            this.mMenu.setClickable(false);
        }

    }

    /**
     * When the a_2 check on the camera permission is true, an explanation dialog comes first, and
     * the request runs only if the user confirms. Otherwise the request starts at once. The menu
     * closes either way.
     */
    public void onScanQRCodeClicked(View view) {
        if (this.h() != null) {
            if (a_2.a(this.h(), Manifest.permission.CAMERA)) {
                i_2.a_2 builder = new i_2.a_2(this.h());
                builder.a(R.string.request_camera_permission);
                builder.a(R.string.cancel, null);
                builder.b(R.string.process, (dialog, which) -> onRequestPermissionClicked(dialog, which));
                builder.b();
            } else {
                this.requestCameraPermission();
            }

            this.mMenu.a(true);
        }
    }

    public void onRequestPermissionClicked(DialogInterface dialog, int which) {
        this.requestCameraPermission();
    }

    /**
     * The field text is passed on exactly as typed, without trimming.
     */
    public void onDownloadFromUrlClicked(EditText input, DialogInterface dialog, int which) {
        String url = input.getText().toString();
        (new ProfileDownloader(this, this.h(), url)).start();
    }

    /**
     * Handles the camera request result. Only the first grant result is read because exactly one
     * permission is requested. An empty array, as for a cancelled request, counts as denied.
     */
    @Override
    public void a(int requestCode, String[] permissions, int[] grantResults) {
        if (this.k() != null) {
            if (requestCode == REQUEST_CODE_PERMISSION_CAMERA) {
                // 0 is PackageManager.PERMISSION_GRANTED.
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    ScannerActivity.launch(this.k());
                } else if (this.h() != null) {
                    i_2.a_2 builder = new i_2.a_2(this.h());
                    builder.a(R.string.camera_permission_denied);
                    builder.a(R.string.cancel, null);
                    builder.b(R.string.go_to_app_setting, (dialog, which) -> {
                        // Opens this app's details page in system settings. The package name is
                        // fixed here, so it must match the application id. 268435456 is
                        // Intent.FLAG_ACTIVITY_NEW_TASK.
                        Intent intent = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS");
                        intent.setData(Uri.fromParts("package", "com.ixtetro", null));
                        intent.addFlags(268435456);
                        a(intent);
                    });
                    builder.b();
                }
            }

        }
    }

    /**
     * Only a successful pick (-1 is Activity.RESULT_OK) with a non-null URI opens the editor.
     * Cancellation and other request codes are ignored.
     */
    @Override
    public void a(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CODE_CHOOSE_FILE && resultCode == -1 && data != null && data.getData() != null && this.k() != null) {
            EditProfileActivity.launchWithUri(this.k(), data.getData());
        }
    }

    /**
     * Can be called from background threads, because the snackbar is posted with runOnUiThread.
     * Does nothing when h() is null. -1 is Snackbar.LENGTH_SHORT.
     */
    public static void showMessageOnUiThread(final ProfileFragment fragment, final String text) {
        if (fragment.h() != null) {
            fragment.h().runOnUiThread(() -> Snackbar.a(fragment.mLayout, text, -1).f());
        }

    }

    /**
     * Row for one profile. profileName records which profile the row was last bound to, and the
     * adapter's selection loop reads it from visible rows.
     */
    public class Holder extends RecyclerView.c0 {
        @BindView
        public TextView name;
        @BindView
        public TextView desc;
        @BindView
        public RadioButton check;
        public String profileName;

        public Holder(View itemView) {
            super(itemView);
            ButterKnife.a(this, itemView);
        }

        /**
         * Remote profiles get view and update but not edit, and local ones get edit only. The
         * listener holds the profile name rather than a position.
         */
        public void populateContextMenu(Profile profile, ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            (new MenuInflater(v.getContext())).inflate(R.menu.profile_menu, menu);
            if (profile.remoteConfig != null) {
                menu.findItem(R.id.edit).setVisible(false);
            } else {
                menu.findItem(R.id.view).setVisible(false);
                menu.findItem(R.id.update).setVisible(false);
            }

            menu.setHeaderTitle(profile.name);
            ProfileFragment.ProfileMenuListener listener = new ProfileMenuListener(profile.name);
            menu.findItem(R.id.view).setOnMenuItemClickListener(listener);
            menu.findItem(R.id.edit).setOnMenuItemClickListener(listener);
            menu.findItem(R.id.delete).setOnMenuItemClickListener(listener);
            menu.findItem(R.id.clone).setOnMenuItemClickListener(listener);
            menu.findItem(R.id.rename).setOnMenuItemClickListener(listener);
            menu.findItem(R.id.update).setOnMenuItemClickListener(listener);
            menu.findItem(R.id.share).setOnMenuItemClickListener(listener);
        }
    }

    /**
     * D() replaces profiles wholesale. selectedProfileName tracks the checked row so that a click
     * can uncheck it.
     */
    public class ProfileAdapter extends RecyclerView.g_2<Holder> {
        public List<Profile> profiles = new ArrayList<>();
        public String selectedProfileName;

        public ProfileAdapter() {}

        @Override
        public int a() {
            return this.profiles.size();
        }

        @Override
        public Holder a(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_profile, parent, false);
            return new Holder(view);
        }

        /**
         * Binding a selected profile also records its name. After a reload, the field therefore
         * follows whichever selected row was bound last.
         */
        @Override
        public void a(Holder holder, int position) {
            Profile profile = this.profiles.get(position);
            if (profile.selected) {
                this.selectedProfileName = profile.name;
            }

            holder.profileName = profile.name;
            holder.name.setText(profile.name);
            // profile_desc_template receives the proxy count and then the rule count, in that
            // order.
            holder.desc.setText(ProfileFragment.this.a(R.string.profile_desc_template, new Object[]{profile.proxies.size(), profile.rules.size()}));
            if (profile.selected) {
                holder.check.setChecked(true);
            } else {
                holder.check.setChecked(false);
            }

            holder.a.setOnCreateContextMenuListener((menu, v, menuInfo) -> holder.populateContextMenu(profile, menu, v, menuInfo));
            // A click selects the profile, moves the check mark, restarts a running VPN and clears
            // cached test results.
            holder.a.setOnClickListener(view -> {
                try {
                    ProfileManager.getInstance().selectProfile(profile.name);
                } catch (Exception e) {
                    e.printStackTrace();
                    // The error goes to a snackbar, and the check-mark update below runs
                    // regardless.
                    ProfileFragment.showMessageOnUiThread(ProfileFragment.this, e.getMessage());
                }

                if (selectedProfileName != null) {
                    // Only rows attached to the RecyclerView are visited. Rows off screen take
                    // their state from profile.selected when they are rebound.
                    for (int i = 0; i < mRecyclerView.getChildCount(); ++i) {
                        View childAt = mRecyclerView.getChildAt(i);
                        RecyclerView.c0 childViewHolder = mRecyclerView.getChildViewHolder(childAt);
                        if (childViewHolder instanceof Holder) {
                            Holder childHolder = (Holder) childViewHolder;
                            if (childHolder.profileName.endsWith(selectedProfileName)) {
                                childHolder.check.setChecked(false);
                            }
                        }
                    }
                }

                holder.check.setChecked(true);
                selectedProfileName = holder.profileName;
                // The VPN is restarted only when the service instance exists. vpnRunning is set
                // before the restart call.
                if (SurfboardVpnService.instance != null) {
                    SurfboardApplication.instance.vpnRunning = true;
                    ProxyStateListener.restartVpn();
                }

                // Runs on every row click, including a click on the profile that is already
                // selected.
                TestResult.resultsByHost.clear();
            });
        }
    }

    /**
     * Handles the context menu for one profile, which is looked up by name when an item is
     * clicked.
     */
    public class ProfileMenuListener implements MenuItem.OnMenuItemClickListener {
        public String profileName;

        public ProfileMenuListener(String profileName) {
            this.profileName = profileName;
        }

        @Override
        @SuppressLint("StaticFieldLeak")
        public boolean onMenuItemClick(MenuItem menuItem) {
            Context context = ProfileFragment.this.k();
            // Returning false leaves the click unconsumed when k() is null.
            if (context == null) {
                return false;
            } else {
                ProfileManager profileManager;
                final Profile profile;
                switch(menuItem.getItemId()) {
                    case R.id.clone:
                        if (ProfileFragment.this.adapter != null && ProfileFragment.this.h() != null) {
                            View cloneDialogView = View.inflate(context, R.layout.dialog_profile_name, (ViewGroup)null);
                            final EditText editText = cloneDialogView.findViewById(R.id.edit);
                            editText.setText(this.profileName);
                            i_2.a_2 cloneDialogBuilder = new i_2.a_2(context);
                            AlertController.b_2 cloneParams = cloneDialogBuilder.a;
                            cloneParams.f = "Cloned profile name";
                            cloneParams.w = cloneDialogView;
                            cloneParams.v = 0;
                            cloneParams.x = false;
                            DialogInterface.OnClickListener listener = (dialog, which) -> {
                                String name = editText.getText().toString();
                                // An empty name is rejected with a snackbar. Names made only of
                                // whitespace pass.
                                if (name.length() == 0) {
                                    ProfileFragment.showMessageOnUiThread(ProfileFragment.this, "Profile name is empty");
                                    return;
                                }
                                // Clone, delete and rename all run on SERIAL_EXECUTOR, so they
                                // apply in the order the user confirms them and never overlap a
                                // list reload.
                                new CloneProfileTask(this, name).executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, new Void[0]);
                            };
                            cloneParams.i = "CLONE";
                            cloneParams.j = listener;
                            cloneDialogBuilder.a(R.string.cancel, null);
                            cloneDialogBuilder.b();
                        }

                        return true;
                    case R.id.delete:
                        if (ProfileFragment.this.adapter != null && ProfileFragment.this.h() != null) {
                            i_2.a_2 deleteDialogBuilder = new i_2.a_2(context);
                            deleteDialogBuilder.a.f = "Are you sure to delete this profile?";
                            DialogInterface.OnClickListener listener = (dialog, which) -> new DeleteProfileTask(this)
                                    .executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, new Void[0]);
                            AlertController.b_2 deleteParams = deleteDialogBuilder.a;
                            deleteParams.i = "DELETE";
                            deleteParams.j = listener;
                            deleteDialogBuilder.a(R.string.cancel, null);
                            deleteDialogBuilder.b();
                        }

                        return true;
                    case R.id.edit:
                    case R.id.view:
                        EditProfileActivity.launchWithName(context, this.profileName);
                        return true;
                    case R.id.rename:
                        if (ProfileFragment.this.adapter == null) {
                            return true;
                        } else {
                            View renameDialogContentView = View.inflate(context, R.layout.dialog_profile_name, (ViewGroup)null);
                            final EditText editText = renameDialogContentView.findViewById(R.id.edit);
                            editText.setText(this.profileName);
                            i_2.a_2 renameDialogBuilder = new i_2.a_2(context);
                            renameDialogBuilder.b((int) R.string.rename_profile);
                            AlertController.b_2 renameParams = renameDialogBuilder.a;
                            renameParams.w = renameDialogContentView;
                            renameParams.v = 0;
                            renameParams.x = false;
                            renameDialogBuilder.b((int) R.string.rename, (dialog, which) -> {
                                String name = editText.getText().toString();
                                if (name.length() == 0) {
                                    ProfileFragment.showMessageOnUiThread(ProfileFragment.this, "Profile name is empty");
                                    return;
                                }
                                new RenameProfileTask(this, name).executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, new Void[0]);
                            });
                            renameDialogBuilder.a(R.string.cancel, null);
                            renameDialogBuilder.b();
                            return true;
                        }
                    case R.id.share:
                        profileManager = ProfileManager.getInstance();
                        // Share returns false, leaving the click unconsumed, when the profile no
                        // longer exists or h() is null.
                        profile = profileManager.getProfile(this.profileName);
                        if (ProfileFragment.this.h() != null && profile != null) {
                            // The profile is exported into the external cache directory, and the
                            // resulting file is then shared.
                            new ProfileExportTask(ProfileFragment.this.h().getExternalCacheDir()) {
                                @Override
                                public void onPostExecute(File profileFile) {
                                    if (profileFile != null && ProfileFragment.this.k() != null) {
                                        Intent shareIntent = new Intent("android.intent.action.SEND");
                                        shareIntent.setType("text/plain");
                                        // The authority is the package name plus
                                        // ".logcat_fileprovider". For the package com.ixtetro
                                        // that gives com.ixtetro.logcat_fileprovider.
                                        shareIntent.putExtra("android.intent.extra.STREAM", b_2.a(ProfileFragment.this.k(), ProfileFragment.this.k().getPackageName() + ".logcat_fileprovider", profileFile));
                                        // Checking for a handler first avoids
                                        // ActivityNotFoundException and shows a snackbar instead.
                                        if (ProfileFragment.this.k().getPackageManager().queryIntentActivities(shareIntent, 0).isEmpty()) {
                                            Snackbar.a(ProfileFragment.this.mLayout, R.string.not_support_on_this_device, -1).f();
                                        } else {
                                            ProfileFragment.this.a(shareIntent);
                                            Bundle params = new Bundle();
                                            params.putString("content_type", "profile");
                                            params.putString("item_name", ProfileMenuListener.this.profileName);
                                            // Records the share event with Firebase Analytics.
                                            FirebaseAnalytics analytics = FirebaseAnalytics.getInstance(ProfileFragment.this.k());
                                            if (analytics.c) {
                                                analytics.b.a(null, "share", params, false, true, null);
                                            } else {
                                                q6 eventLogger = analytics.a.n();
                                                eventLogger.a("app", "share", params, false, true, System.currentTimeMillis());
                                            }
                                        }
                                    }

                                }
                            }.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, profile);
                            return true;
                        }

                        return false;
                    case R.id.update:
                        profileManager = ProfileManager.getInstance();
                        profile = profileManager.getProfile(this.profileName);
                        // Update does nothing for local profiles or for names that no longer
                        // exist, but it still consumes the click.
                        if (profile != null && profile.remoteConfig != null) {
                            (new RemoteProfileFetcher(ProfileFragment.this.h(), profile.remoteConfig.url) {
                                @Override
                                public void onFetched(Profile newProfile) {
                                    if (newProfile == null) {
                                        Snackbar.a(ProfileFragment.this.mLayout, R.string.fetch_remote_config_failed, -1).f();
                                    } else {
                                        // The fetched profile takes the local name, so it is saved
                                        // under the name the user sees. Listeners are notified
                                        // only after the save.
                                        newProfile.name = ProfileMenuListener.this.profileName;
                                        profileManager.saveProfile(newProfile);
                                        ProfileChangeNotifier.notifyChanged(newProfile);
                                        Snackbar.a(ProfileFragment.this.mLayout, R.string.fetch_remote_config_success, -1).f();
                                    }

                                }
                            }).start();
                        }

                        return true;
                    default:
                        return true;
                }
            }
        }
    }
}
