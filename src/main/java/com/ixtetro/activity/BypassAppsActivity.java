/*
 * Lets the user pick installed apps whose package names are kept in the "bypass_apps_list"
 * preference set. AppLoadTask runs on the serial executor at creation and again when the
 * system-apps option changes, and loadApps builds the filtered, sorted AppEntry list it relies on.
 * Row clicks, the select-all switch and the search box all work through the adapter field and
 * return early while it is null. updateSelectAllState keeps the switch matching the saved set
 * without firing its own listener.
 */
package com.ixtetro.activity;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.ixtetro.R;

import com.ixtetro.base.BaseActivity;
import com.ixtetro.core.common.AppPrefs;

import app.core.ui.AppLoadTask;
import app.core.ui.PackageComparator;
import app.core.adapter.AppListAdapter;
import app.core.model.AppEntry;

import com.ixtetro.log.AppHolder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class BypassAppsActivity extends BaseActivity implements AdapterView.OnItemClickListener,
        CompoundButton.OnCheckedChangeListener,
        AdapterView.OnItemLongClickListener, TextWatcher {

    @BindView(R.id.toolbar) public Toolbar mToolbar;
    @BindView(R.id.search_edit) public EditText mSearchEdit;
    @BindView(R.id.list) public ListView mList;
    @BindView(R.id.select_all) public SwitchCompat mSelectAll;
    @BindView(R.id.loading) public View mLoading;

    /**
     * Read by every handler below; each one does nothing while this is null.
     */
    public AppListAdapter adapter;
    /**
     * True while the search box is shown; it decides whether back closes the search or the
     * activity, and hides the search menu item.
     */
    public boolean searchVisible = false;

    public static void launch(Context context) {
        context.startActivity(new Intent(context, BypassAppsActivity.class));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bypass_apps);
        ButterKnife.bind(this);

        setSupportActionBar(mToolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        // With item focus off, taps on a row go to onItemClick rather than to views inside the
        // row.
        mList.setItemsCanFocus(false);
        mList.setOnItemClickListener(this);
        mList.setOnItemLongClickListener(this);
        mSearchEdit.addTextChangedListener(this);
        // The serial executor runs repeated loads one after another, in the order they were
        // started.
        new AppLoadTask(this).executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The menu is inflated only once the list has an adapter, so no options appear during
        // loading.
        if (mList.getAdapter() != null) {
            getMenuInflater().inflate(R.menu.bypass_apps, menu);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.search:
                searchVisible = true;
                mSearchEdit.setVisibility(View.VISIBLE);
                mSearchEdit.requestFocus();
                InputMethodManager manager = (InputMethodManager) getSystemService(
                        Context.INPUT_METHOD_SERVICE);
                if (manager != null) {
                    manager.showSoftInput(mSearchEdit, 0);
                }
                // Opening search hides the select-all switch and invalidates the menu, so
                // onPrepareOptionsMenu hides the search item.
                mSelectAll.setVisibility(View.GONE);
                supportInvalidateOptionsMenu();
                return true;
            case R.id.system_apps:
                // Flips the stored flag, reads it back for the menu check mark, then reloads the
                // list so system apps appear or disappear.
                boolean displaySystemApps = !AppPrefs.isDisplaySystemApps();
                AppPrefs.getPreferences().edit()
                        .putBoolean("display_system_apps", displaySystemApps)
                        .apply();
                item.setChecked(AppPrefs.isDisplaySystemApps());
                new AppLoadTask(this).executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
                return true;
        }
        // The Up arrow goes through onBackPressed, so an open search is closed before the activity
        // is left.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (mList.getAdapter() != null) {
            MenuItem systemApps = menu.findItem(R.id.system_apps);
            if (systemApps != null) {
                systemApps.setChecked(AppPrefs.isDisplaySystemApps());
            }
        }
        if (searchVisible) {
            MenuItem search = menu.findItem(R.id.search);
            if (search != null) {
                search.setVisible(false);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onBackPressed() {
        // The first back press only closes the search: clearing the text resets the filter through
        // afterTextChanged, the keyboard is hidden and the switch comes back; a second press
        // leaves.
        if (searchVisible) {
            searchVisible = false;
            mSearchEdit.setText("");
            mSearchEdit.clearFocus();
            mSearchEdit.setVisibility(View.GONE);
            InputMethodManager manager = (InputMethodManager) getSystemService(
                    Context.INPUT_METHOD_SERVICE);
            if (manager != null) {
                manager.hideSoftInputFromWindow(mSearchEdit.getWindowToken(), 0);
            }
            mSelectAll.setVisibility(View.VISIBLE);
            supportInvalidateOptionsMenu();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Keeps only enabled apps other than this one, drops system apps unless the preference shows
     * them, and drops apps that request permissions without INTERNET. Example: an app that
     * requests only CAMERA is removed, while one whose requestedPermissions array is null is kept.
     */
    public static List<AppEntry> loadApps(BypassAppsActivity activity) {
        boolean displaySystemApps = AppPrefs.isDisplaySystemApps();
        PackageManager pm = activity.getPackageManager();
        List<PackageInfo> installedPackages = pm.getInstalledPackages(
                PackageManager.GET_PERMISSIONS);
        // An explicit iterator is used so that entries can be removed while the list is being
        // walked.
        Iterator<PackageInfo> iterator = installedPackages.iterator();
        while (iterator.hasNext()) {
            PackageInfo info = iterator.next();
            if (info.packageName.equals(activity.getPackageName())) {
                // The app's own package is removed at once, and continue skips the remaining
                // checks for it.
                iterator.remove();
                continue;
            }
            if (!info.applicationInfo.enabled) {
                iterator.remove();
            } else if (!displaySystemApps
                    && ((info.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0)) {
                iterator.remove();
            } else if (info.requestedPermissions != null
                    && !Arrays.asList(info.requestedPermissions).contains("android.permission.INTERNET")) {
                iterator.remove();
            }
        }
        // Sorting happens before the entries are built, so the list order follows
        // PackageComparator.
        Collections.sort(installedPackages, new PackageComparator(activity, pm));
        List<AppEntry> installedApps = new ArrayList<>();
        for (PackageInfo info : installedPackages) {
            AppEntry app = new AppEntry();
            app.packageName = info.packageName;
            app.label = activity.getPackageManager().getApplicationLabel(info.applicationInfo);
            installedApps.add(app);
        }
        return installedApps;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (adapter == null) {
            return;
        }
        AppEntry app = adapter.apps.get(position);
        // The list has already toggled this row, so its checked state decides whether the package
        // is added to or removed from the saved set, which is then written back whole.
        if (mList.isItemChecked(position)) {
            Set<String> bypassApps = AppPrefs.getBypassApps();
            bypassApps.add(app.packageName);
            AppPrefs.getPreferences().edit()
                    .putStringSet("bypass_apps_list", bypassApps)
                    .apply();
        } else {
            Set<String> bypassApps = AppPrefs.getBypassApps();
            bypassApps.remove(app.packageName);
            AppPrefs.getPreferences().edit()
                    .putStringSet("bypass_apps_list", bypassApps)
                    .apply();

        }
        updateSelectAllState();
    }

    /**
     * The switch is on only when every listed package is in the saved set; with an empty list the
     * loop never runs and it stays on. Example: three rows with two of them saved turns it off.
     */
    public final void updateSelectAllState() {
        if (adapter == null) {
            return;
        }
        // The listener is removed while the switch is set, because setChecked would otherwise call
        // onCheckedChanged and rewrite the whole saved set.
        mSelectAll.setOnCheckedChangeListener(null);
        Set<String> bypassApps = AppPrefs.getBypassApps();
        boolean checkAll = true;
        for (int i = 0; i < adapter.getCount(); i++) {
            AppEntry app = adapter.getItem(i);
            if (!bypassApps.contains(app.packageName)) {
                checkAll = false;
                break;
            }
        }
        mSelectAll.setChecked(checkAll);
        mSelectAll.setOnCheckedChangeListener(this);
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        // Returning true consumes the long press, so no item click follows it and the row is not
        // toggled.
        if (adapter == null) {
            return false;
        }
        AppEntry app = adapter.apps.get(position);
        AppHolder.copyToClipboard(app.packageName);
        Toast.makeText(view.getContext(),
                "Package name copied.",
                Toast.LENGTH_SHORT).show();
        return true;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        // Every edit filters the adapter again using the full current text; cleared text passes an
        // empty string.
        if (adapter != null) {
            new AppListAdapter.AppFilter(adapter).filter(s.toString());
        }
    }

    /**
     * Checks or unchecks every row of the list. Checking adds the package of each row to the saved
     * set, while unchecking removes the whole preference key, which also clears saved packages
     * that are not in the current list.
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (adapter == null) {
            return;
        }
        ArrayList<String> entries = new ArrayList<>();
        // The count comes from the ListView while each entry is read from the adapter by the same
        // index, so both must have the same length.
        for (int i = 0; i < mList.getCount(); i++) {
            mList.setItemChecked(i, isChecked);
            if (isChecked) {
                AppEntry entry = adapter.getItem(i);
                entries.add(entry.packageName);
            }
        }
        if (isChecked) {
            Set<String> bypassApps = AppPrefs.getBypassApps();
            bypassApps.addAll(entries);
            AppPrefs.getPreferences().edit()
                    .putStringSet("bypass_apps_list", bypassApps)
                    .apply();
        } else {
            AppPrefs.getPreferences().edit().remove("bypass_apps_list").apply();
        }
    }
}
