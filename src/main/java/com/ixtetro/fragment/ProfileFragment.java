/*
 * Shows the stored profiles in a RecyclerView and handles what the user does with them. onResume
 * loads the list in the background and hands it to ProfileAdapter, whose rows are Holder
 * instances. Tapping a row selects that profile; a long press builds a context menu whose items
 * all go to one ProfileMenuListener keyed by profile name. The floating action menu starts adding,
 * file import, URL download or QR scanning, and the camera permission and the picked file come
 * back through onRequestPermissionsResult and onActivityResult. The clone, rename, delete and
 * export tasks run on AsyncTask.SERIAL_EXECUTOR, like the list load, so they run one at a time in
 * the order they were submitted.
 */
package com.ixtetro.fragment;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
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

import androidx.appcompat.app.AlertDialog;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.content.FileProvider;
import androidx.core.widget.ContentLoadingProgressBar;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.RecyclerView;

import app.core.task.ProfileFetchTask;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.crashlytics.android.Crashlytics;
import com.ixtetro.R;
import com.ixtetro.SurfboardVpnService;
import com.ixtetro.TestResult;
import com.ixtetro.activity.EditProfileActivity;
import com.ixtetro.activity.ScannerActivity;
import com.ixtetro.core.SurfboardApplication;
import com.ixtetro.core.event.ProxyStateListener;
import com.ixtetro.core.manager.ProfileManager;
import com.ixtetro.core.profile.Profile;
import com.ixtetro.export.ProfileExportTask;
import com.ixtetro.log.AppHolder;
import com.ixtetro.ui.BaseFragment;
import com.ixtetro.ui.CloneProfileTask;
import com.ixtetro.ui.DeleteProfileTask;
import com.ixtetro.ui.ProfileDownloader;
import com.ixtetro.ui.RenameProfileTask;
import com.github.clans.fab.FloatingActionButton;
import com.github.clans.fab.FloatingActionMenu;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Lists the stored profiles, lets the user pick the active one, and offers add, scan, file, URL,
 * clone, rename, delete, share and update actions. It is its own menu toggle listener, handled in
 * onMenuToggle(boolean).
 */
public class ProfileFragment extends BaseFragment implements FloatingActionMenu.OnMenuToggleListener {

    /**
     * Both request codes must stay below 65536: the fragment library keeps the bits above 16 for
     * the fragment's own index.
     */
    private static final int REQUEST_CODE_PERMISSION_CAMERA = 10086;
    private static final int REQUEST_CODE_CHOOSE_FILE = 10087;
    @BindView(R.id.root)
    public CoordinatorLayout mLayout;
    @BindView(R.id.loading)
    public ContentLoadingProgressBar mLoading;
    @BindView(R.id.recycler_view)
    public RecyclerView mRecyclerView;
    @BindView(R.id.menu)
    public FloatingActionMenu mMenu;
    @BindView(R.id.qrcode)
    public FloatingActionButton mScanButton;
    @BindView(R.id.file)
    public FloatingActionButton mPickFile;
    /**
     * Created together with the fragment, so onResume can fill it even before onViewCreated
     * attaches it to mRecyclerView.
     */
    public ProfileAdapter adapter = new ProfileAdapter();
    /**
     * A GET_CONTENT intent for any MIME type, limited to openable content; it is built once in
     * onCreate and reused by onViewCreated, which checks that some app can handle it, and by
     * onFileClicked.
     */
    public Intent pickFileIntent;
    /**
     * Registered in onCreate and unregistered in onDestroy; each restart notice goes through
     * showMessageOnUiThread, so the snackbar reaches the UI thread whatever thread delivers the
     * call.
     */
    public ProxyStateListener vpnRestartReceiver = new ProxyStateListener() {
        @Override
        public void onVpnRestarted(Context context) {
            showMessageOnUiThread(ProfileFragment.this, "VPN restarted");
        }
    };

    @Override
    @SuppressLint("StaticFieldLeak")
    public void onResume() {
        super.onResume();
        // Reloads the list on every resume, so changes made in EditProfileActivity or by the menu
        // tasks appear when the user returns; SERIAL_EXECUTOR queues this read behind any earlier
        // task on the same executor.
        new AsyncTask<Void, Void, List<Profile>>() {
            @Override
            protected List<Profile> doInBackground(Void... params) {
                return ProfileManager.getInstance().getProfiles();
            }

            @Override
            protected void onPostExecute(List<Profile> profiles) {
                // onPostExecute runs on the UI thread; the spinner is hidden first, so it also
                // goes away for an empty list, and notifyDataSetChanged then rebinds every row,
                // which re-derives selectedProfileName in onBindViewHolder.
                mLoading.hide();
                if (adapter != null) {
                    adapter.profiles = profiles;
                    adapter.notifyDataSetChanged();
                }
            }
        }.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
    }

    /**
     * Asks for the camera permission; the result comes back to onRequestPermissionsResult here.
     * Throws IllegalStateException when not attached.
     */
    public final void requestCameraPermission() {
        // A single permission is requested, so grantResults[0] in onRequestPermissionsResult
        // refers to the camera.
        String[] permissions = { Manifest.permission.CAMERA };
        requestPermissions(permissions, REQUEST_CODE_PERMISSION_CAMERA);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_profile, container, false);
        // Fills the @BindView fields through ProfileFragment_ViewBinding and attaches the four
        // menu button handlers; onViewCreated relies on these fields being set.
        ButterKnife.bind(this, view);
        return view;
    }

    /**
     * Builds the file picker intent before the view setup queries it, then registers the VPN
     * restart receiver. onDestroy() undoes the registration under the same k() != null guard.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.pickFileIntent = new Intent("android.intent.action.GET_CONTENT");
        this.pickFileIntent.setType("*/*");
        this.pickFileIntent.addCategory("android.intent.category.OPENABLE");
        if (this.k() != null) {
            this.k().registerReceiver(this.vpnRestartReceiver, ProxyStateListener.INTENT_FILTER);
        }

    }

    @Override
    public void onDestroy() {
        // Mirrors the guard in onCreate, because unregistering a receiver that was never
        // registered throws IllegalArgumentException.
        if (this.k() != null) {
            this.k().unregisterReceiver(this.vpnRestartReceiver);
        }

        super.onDestroy();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        if (this.k() != null) {
            boolean hasCamera = false;
            // The adapter is attached here rather than in onCreate because mRecyclerView exists
            // only after onCreateView has bound it.
            this.mRecyclerView.addItemDecoration(new DividerItemDecoration(this.k(), DividerItemDecoration.VERTICAL));
            this.mRecyclerView.setItemAnimator(new DefaultItemAnimator());
            this.mRecyclerView.setAdapter(this.adapter);
            // hasCamera stays false when the CameraManager is missing, lists no camera, or throws
            // CameraAccessException, and in each of these cases the scan button is removed.
            CameraManager manager = (CameraManager) AppHolder.getContext().getSystemService(Context.CAMERA_SERVICE);

            try {
                hasCamera = manager != null && manager.getCameraIdList().length > 0;
            } catch (CameraAccessException e) {
                e.printStackTrace();
                Crashlytics.logException(e);
            }

            // Drop menu entries that cannot work on this device.
            if (!hasCamera) {
                // The label is a separate child of the menu, so it is removed along with its
                // button, and the menu counts one button less.
                this.mMenu.removeMenuButton(this.mScanButton);
            }

            // An empty result means no installed activity can handle the GET_CONTENT intent, so
            // the file button would open nothing and is removed.
            if (this.k().getPackageManager().queryIntentActivities(this.pickFileIntent, 0).isEmpty()) {
                this.mMenu.removeMenuButton(this.mPickFile);
            }

            // Registered after any buttons are removed; from here on, onMenuToggle manages the
            // background click handler.
            this.mMenu.setOnMenuToggleListener(this);
        }
    }

    /**
     * Opens the editor for a new profile, then closes the menu with animation.
     */
    public void onAddClicked(View view) {
        if (this.k() != null) {
            EditProfileActivity.launch(this.k());
            this.mMenu.close(true);
        }
    }

    /**
     * The picked file comes back through onActivityResult with REQUEST_CODE_CHOOSE_FILE.
     */
    public void onFileClicked(View view) {
        this.startActivityForResult(this.pickFileIntent, REQUEST_CODE_CHOOSE_FILE);
        this.mMenu.close(true);
    }

    public void onUrlClicked(View view) {
        if (this.k() != null) {
            // Inflated without a parent because the AlertDialog supplies the container through
            // setView.
            View root = View.inflate(this.k(), R.layout.dialog_fetch_from_url, (ViewGroup)null);
            EditText editText = root.findViewById(R.id.edit);
            String text = null;
            // Pre-fills the field with the first clipboard item as text, so a copied link needs
            // only a tap on Download; with no clip, or a clip that turns into empty text, the
            // field stays blank.
            ClipboardManager clipboardManager = (ClipboardManager) AppHolder.getContext().getSystemService(Context.CLIPBOARD_SERVICE);
            if (clipboardManager != null) {
                ClipData data = clipboardManager.getPrimaryClip();
                if (data != null && data.getItemCount() > 0) {
                    text = data.getItemAt(0).coerceToText(AppHolder.getContext()).toString();
                }
            }

            if (!TextUtils.isEmpty(text)) {
                editText.setText(text);
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(this.k());
            builder.setTitle(R.string.download_from_url);
            builder.setView(root);
            // The lambda captures editText, so the URL is read when Download is pressed, not when
            // the dialog opens.
            builder.setPositiveButton(R.string.download, (dialog, which) -> onDownloadFromUrlClicked(editText, dialog, which));
            builder.setNegativeButton(R.string.cancel, null);
            builder.show();
            this.mMenu.close(true);
        }
    }

    // While the menu is open, a click on its background closes it.
    @Override
    public void onMenuToggle(boolean open) {
        if (open) {
            // View.setOnClickListener also makes the menu clickable, so while the menu is open its
            // background catches taps.
            this.mMenu.setOnClickListener(v -> {
                if (mMenu.isOpened()) {
                    mMenu.close(true);
                }
            });
        } else {
            // Clearing the listener does not undo the clickable flag, so setClickable(false) is
            // needed as well, or the closed menu would keep consuming touches on its area.
            this.mMenu.setOnClickListener(null);
            this.mMenu.setClickable(false);
        }

    }

    /**
     * When a rationale for the camera permission should be shown, an explanation dialog comes first, and
     * the request runs only if the user confirms. Otherwise the request starts at once. The menu
     * closes either way.
     */
    public void onScanQRCodeClicked(View view) {
        if (this.h() != null) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this.h(), Manifest.permission.CAMERA)) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this.h());
                builder.setMessage(R.string.request_camera_permission);
                builder.setNegativeButton(R.string.cancel, null);
                builder.setPositiveButton(R.string.process, (dialog, which) -> onRequestPermissionClicked(dialog, which));
                builder.show();
            } else {
                this.requestCameraPermission();
            }

            this.mMenu.close(true);
        }
    }

    /**
     * Positive button of the rationale dialog; dialog and which are ignored and only the request
     * is sent.
     */
    public void onRequestPermissionClicked(DialogInterface dialog, int which) {
        this.requestCameraPermission();
    }

    public void onDownloadFromUrlClicked(EditText input, DialogInterface dialog, int which) {
        // The text is passed to ProfileDownloader exactly as typed, an empty field included, since
        // no check is made here; the downloader also receives this fragment and h().
        String url = input.getText().toString();
        (new ProfileDownloader(this, this.h(), url)).start();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (this.k() != null) {
            // Other request codes fall through without any action.
            if (requestCode == REQUEST_CODE_PERMISSION_CAMERA) {
                // An empty grantResults array, which the platform delivers when the request is
                // interrupted, counts as a denial and leads to the settings dialog.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    ScannerActivity.start(this.k());
                } else if (this.h() != null) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this.h());
                    builder.setMessage(R.string.camera_permission_denied);
                    builder.setNegativeButton(R.string.cancel, null);
                    builder.setPositiveButton(R.string.go_to_app_setting, (dialog, which) -> {
                        // Opens this app's details page in system settings.
                        Intent intent = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS");
                        // The "package" scheme with this app's package name selects which app's
                        // details page opens.
                        intent.setData(Uri.fromParts("package", this.k().getPackageName(), null));
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                    });
                    builder.show();
                }
            }

        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Every condition must hold: a cancelled picker, missing data, a missing URI or a null k()
        // ends silently, and the chosen content URI goes to the editor unchanged.
        if (requestCode == REQUEST_CODE_CHOOSE_FILE && resultCode == Activity.RESULT_OK && data != null && data.getData() != null && this.k() != null) {
            EditProfileActivity.launchWithUri(this.k(), data.getData());
        }
    }

    /**
     * Can be called from any thread, because the Snackbar is posted through runOnUiThread; when
     * h() gives null, the message is dropped.
     */
    public static void showMessageOnUiThread(final ProfileFragment fragment, final String text) {
        if (fragment.h() != null) {
            fragment.h().runOnUiThread(() -> Snackbar.make(fragment.mLayout, text, Snackbar.LENGTH_SHORT).show());
        }

    }

    /**
     * profileName records which profile the row shows, so the row click handler can find the
     * previously checked row among the visible children.
     */
    public class Holder extends RecyclerView.ViewHolder {
        @BindView(R.id.name)
        public TextView name;
        @BindView(R.id.desc)
        public TextView desc;
        @BindView(R.id.check)
        public RadioButton check;
        public String profileName;

        public Holder(View itemView) {
            super(itemView);
            ButterKnife.bind(this, itemView);
        }

        /**
         * Which items show depends on updateInfo: with it, Edit is hidden and View and Update
         * stay; without it, View and Update are hidden and Edit stays, while Delete, Clone, Rename
         * and Share are not touched. All seven share one listener that knows only the profile
         * name.
         */
        public void populateContextMenu(Profile profile, ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            (new MenuInflater(v.getContext())).inflate(R.menu.profile_menu, menu);
            if (profile.updateInfo != null) {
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
     * onResume() replaces profiles wholesale. selectedProfileName tracks the checked row so that a click
     * can uncheck it.
     */
    public class ProfileAdapter extends RecyclerView.Adapter<Holder> {
        /**
         * Starts empty, so getItemCount returns 0 until the first load finishes.
         */
        public List<Profile> profiles = new ArrayList<>();
        /**
         * Name of the row currently shown as checked; it is null until a selected profile has been
         * bound or a row has been clicked.
         */
        public String selectedProfileName;

        public ProfileAdapter() {}

        @Override
        public int getItemCount() {
            return this.profiles.size();
        }

        @Override
        public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_profile, parent, false);
            return new Holder(view);
        }

        @Override
        public void onBindViewHolder(Holder holder, int position) {
            // Binding a selected profile records its name, so after each reload
            // selectedProfileName follows the stored selection.
            Profile profile = this.profiles.get(position);
            if (profile.selected) {
                this.selectedProfileName = profile.name;
            }

            holder.profileName = profile.name;
            holder.name.setText(profile.name);
            // The template receives the proxy count and the rule count; for example, a profile
            // with 3 proxies and 12 rules fills its two slots with 3 and 12.
            holder.desc.setText(ProfileFragment.this.getString(R.string.profile_desc_template, profile.proxies.size(), profile.getRules().size()));
            // Both branches set the check state because holders are recycled, and a reused row
            // would otherwise keep the previous profile's check.
            if (profile.selected) {
                holder.check.setChecked(true);
            } else {
                holder.check.setChecked(false);
            }

            // The listener captures this position's profile, and rebinding a recycled holder
            // replaces it, so a long press always refers to the row's current profile.
            holder.itemView.setOnCreateContextMenuListener((menu, v, menuInfo) -> holder.populateContextMenu(profile, menu, v, menuInfo));
            // The selection is stored through ProfileManager first, and the checked rows change
            // only after that succeeds.
            holder.itemView.setOnClickListener(view -> {
                try {
                    ProfileManager.getInstance().selectProfile(profile.name);
                } catch (Exception e) {
                    e.printStackTrace();
                    // The error goes to a snackbar, and nothing below runs: the selection is
                    // unchanged.
                    ProfileFragment.showMessageOnUiThread(ProfileFragment.this, e.getMessage());
                    return;
                }

                // Example: with A checked and B tapped, the loop walks the currently attached rows
                // and unchecks the one whose profileName equals A; then B is checked and recorded
                // as the selection.
                if (selectedProfileName != null) {
                    for (int i = 0; i < mRecyclerView.getChildCount(); ++i) {
                        View childAt = mRecyclerView.getChildAt(i);
                        RecyclerView.ViewHolder childViewHolder = mRecyclerView.getChildViewHolder(childAt);
                        if (childViewHolder instanceof Holder) {
                            Holder childHolder = (Holder) childViewHolder;
                            if (childHolder.profileName.equals(selectedProfileName)) {
                                childHolder.check.setChecked(false);
                            }
                        }
                    }
                }

                holder.check.setChecked(true);
                selectedProfileName = holder.profileName;
                // When SurfboardVpnService has a live instance, the running flag is set and the
                // VPN is restarted; with no instance, nothing is started.
                if (SurfboardVpnService.instance != null) {
                    SurfboardApplication.instance.vpnRunning = true;
                    ProxyStateListener.restartVpn();
                }

                // The per-host test results are cleared on every successful switch, whether or not
                // the VPN was running.
                TestResult.resultsByHost.clear();
            });
        }
    }

    /**
     * Handles every context menu item for one profile, which it identifies only by profileName;
     * the clone, rename and delete tasks receive this listener.
     */
    public class ProfileMenuListener implements MenuItem.OnMenuItemClickListener {
        public String profileName;
        /**
         * Gives the enclosing fragment as a field, for code that holds only this listener.
         */
        public final ProfileFragment fragment = ProfileFragment.this;

        public ProfileMenuListener(String profileName) {
            this.profileName = profileName;
        }

        @Override
        @SuppressLint("StaticFieldLeak")
        public boolean onMenuItemClick(MenuItem menuItem) {
            // With a null k() the click is not consumed and nothing shows; the other branches
            // return true even when their guard skips the dialog, except Share, which returns
            // false when nothing was exported.
            Context context = ProfileFragment.this.k();
            if (context == null) {
                return false;
            } else {
                ProfileManager profileManager;
                final Profile profile;
                switch(menuItem.getItemId()) {
                    case R.id.clone:
                        if (ProfileFragment.this.adapter != null && ProfileFragment.this.h() != null) {
                            View cloneDialogView = View.inflate(context, R.layout.dialog_profile_name, (ViewGroup)null);
                            // The field starts with the current name; the check below rejects only
                            // an empty name, so a name made of spaces passes it.
                            final EditText editText = cloneDialogView.findViewById(R.id.edit);
                            editText.setText(this.profileName);
                            AlertDialog.Builder cloneDialogBuilder = new AlertDialog.Builder(context);
                            cloneDialogBuilder.setTitle("Cloned profile name");
                            cloneDialogBuilder.setView(cloneDialogView);
                            DialogInterface.OnClickListener listener = (dialog, which) -> {
                                String name = editText.getText().toString();
                                if (name.length() == 0) {
                                    ProfileFragment.showMessageOnUiThread(ProfileFragment.this, "Profile name is empty");
                                    return;
                                }
                                // Runs on the serial executor, so the clone finishes before any
                                // list load submitted later reads the profiles.
                                new CloneProfileTask(this, name).executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, new Void[0]);
                            };
                            cloneDialogBuilder.setPositiveButton("CLONE", listener);
                            cloneDialogBuilder.setNegativeButton(R.string.cancel, null);
                            cloneDialogBuilder.show();
                        }

                        return true;
                    case R.id.delete:
                        if (ProfileFragment.this.adapter != null && ProfileFragment.this.h() != null) {
                            AlertDialog.Builder deleteDialogBuilder = new AlertDialog.Builder(context);
                            deleteDialogBuilder.setTitle("Are you sure to delete this profile?");
                            // Deletion waits for the DELETE button; the task receives this
                            // listener, which carries the profile name.
                            DialogInterface.OnClickListener listener = (dialog, which) -> new DeleteProfileTask(this)
                                    .executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, new Void[0]);
                            deleteDialogBuilder.setPositiveButton("DELETE", listener);
                            deleteDialogBuilder.setNegativeButton(R.string.cancel, null);
                            deleteDialogBuilder.show();
                        }

                        return true;
                    case R.id.edit:
                    case R.id.view:
                        // Edit and View open the same editor by name; populateContextMenu decides
                        // which of the two labels appears.
                        EditProfileActivity.launchWithName(context, this.profileName);
                        return true;
                    case R.id.rename:
                        if (ProfileFragment.this.adapter == null) {
                            return true;
                        } else {
                            // Same dialog layout and empty-name check as Clone, but a
                            // RenameProfileTask runs instead.
                            View renameDialogContentView = View.inflate(context, R.layout.dialog_profile_name, (ViewGroup)null);
                            final EditText editText = renameDialogContentView.findViewById(R.id.edit);
                            editText.setText(this.profileName);
                            AlertDialog.Builder renameDialogBuilder = new AlertDialog.Builder(context);
                            renameDialogBuilder.setTitle((int) R.string.rename_profile);
                            renameDialogBuilder.setView(renameDialogContentView);
                            renameDialogBuilder.setPositiveButton((int) R.string.rename, (dialog, which) -> {
                                String name = editText.getText().toString();
                                if (name.length() == 0) {
                                    ProfileFragment.showMessageOnUiThread(ProfileFragment.this, "Profile name is empty");
                                    return;
                                }
                                new RenameProfileTask(this, name).executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, new Void[0]);
                            });
                            renameDialogBuilder.setNegativeButton(R.string.cancel, null);
                            renameDialogBuilder.show();
                            return true;
                        }
                    case R.id.share:
                        profileManager = ProfileManager.getInstance();
                        // The profile is looked up again by name at click time; if it no longer
                        // exists, nothing is exported and false is returned.
                        profile = ProfileManager.findProfile(this.profileName);
                        if (ProfileFragment.this.h() != null && profile != null) {
                            // The export task gets h()'s external cache directory and the profile,
                            // and its onPostExecute runs on the UI thread with the resulting file
                            // or null, where null does nothing.
                            new ProfileExportTask(ProfileFragment.this.h().getExternalCacheDir()) {
                                @Override
                                public void onPostExecute(File profileFile) {
                                    if (profileFile != null && ProfileFragment.this.k() != null) {
                                        // FileProvider.getUriForFile throws
                                        // IllegalArgumentException if the file lies outside the
                                        // paths configured for that authority, so the export
                                        // directory must stay inside them.
                                        Intent shareIntent = new Intent("android.intent.action.SEND");
                                        shareIntent.setType("text/plain");
                                        // The authority is the package name plus
                                        // ".logcat_fileprovider". For the package com.ixtetro
                                        // that gives com.ixtetro.logcat_fileprovider.
                                        shareIntent.putExtra("android.intent.extra.STREAM", FileProvider.getUriForFile(ProfileFragment.this.k(), ProfileFragment.this.k().getPackageName() + ".logcat_fileprovider", profileFile));
                                        // When no app can receive the share, a snackbar says so
                                        // instead of calling startActivity, which would throw
                                        // ActivityNotFoundException.
                                        if (ProfileFragment.this.k().getPackageManager().queryIntentActivities(shareIntent, 0).isEmpty()) {
                                            Snackbar.make(ProfileFragment.this.mLayout, R.string.not_support_on_this_device, Snackbar.LENGTH_SHORT).show();
                                        } else {
                                            ProfileFragment.this.startActivity(shareIntent);
                                            // The share event is logged only after the share
                                            // activity has been started.
                                            Bundle params = new Bundle();
                                            params.putString("content_type", "profile");
                                            params.putString("item_name", ProfileMenuListener.this.profileName);
                                            // Records the share event with Firebase Analytics.
                                            FirebaseAnalytics analytics = FirebaseAnalytics.getInstance(ProfileFragment.this.k());
                                            analytics.logEvent("share", params);
                                        }
                                    }

                                }
                            }.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, profile);
                            return true;
                        }

                        return false;
                    case R.id.update:
                        profileManager = ProfileManager.getInstance();
                        profile = ProfileManager.findProfile(this.profileName);
                        // Only a profile that still exists and has updateInfo is fetched, from its
                        // URL; otherwise the item does nothing and still returns true.
                        if (profile != null && profile.updateInfo != null) {
                            (new ProfileFetchTask(ProfileFragment.this.h(), profile.updateInfo.url) {
                                @Override
                                public void onFetched(Profile newProfile) {
                                    if (newProfile == null) {
                                        Snackbar.make(ProfileFragment.this.mLayout, R.string.fetch_remote_config_failed, Snackbar.LENGTH_SHORT).show();
                                    } else {
                                        // The fetched profile takes the menu's profile name before
                                        // saving, so it is stored and announced under the name the
                                        // list shows.
                                        newProfile.name = ProfileMenuListener.this.profileName;
                                        profileManager.saveProfile(newProfile);
                                        ProxyStateListener.notifyProfileUpdated(newProfile.name);
                                        Snackbar.make(ProfileFragment.this.mLayout, R.string.fetch_remote_config_success, Snackbar.LENGTH_SHORT).show();
                                    }

                                }
                            }).fetch();
                        }

                        return true;
                    default:
                        return true;
                }
            }
        }
    }
}
