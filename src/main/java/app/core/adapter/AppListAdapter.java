/*
 * Adapts the bypass screen's app list to a multiple-choice ListView and filters it by a search
 * text. The full list is kept for filtering, while `apps` is replaced with each filter result. The
 * checked state lives in the ListView by position, so `checkStoredRows` must run again whenever
 * `apps` changes. It looks up each shown package in the stored bypass set, then lets the activity
 * update its select-all control.
 */
package app.core.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.TextView;

import app.core.model.AppEntry;

import com.ixtetro.activity.BypassAppsActivity;
import com.ixtetro.core.common.AppPrefs;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * The rows of the bypass screen's multiple-choice list. {@link #apps} holds the rows shown (the
 * search filter narrows it); a row is checked when its package is in the bypass set.
 */
public class AppListAdapter extends BaseAdapter {
    /**
     * Replaced by `AppFilter.publishResults`; positions index into this list, not into `allApps`.
     */
    public List<AppEntry> apps;
    /**
     * The unfiltered list, so each search starts again from every app.
     */
    private final List<AppEntry> allApps;
    private final BypassAppsActivity activity;

    public AppListAdapter(BypassAppsActivity activity, List<AppEntry> apps) {
        this.activity = activity;
        this.allApps = apps;
        this.apps = apps;
    }

    @Override
    public int getCount() {
        return apps.size();
    }

    @Override
    public AppEntry getItem(int position) {
        return apps.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions and shift whenever the filter changes the rows.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Reuses a recycled row when given one. The platform layout's root is a CheckedTextView,
        // which is why the cast below works.
        View view = convertView != null ? convertView : LayoutInflater.from(parent.getContext())
                .inflate(android.R.layout.simple_list_item_multiple_choice, parent, false);
        AppEntry app = getItem(position);
        ((TextView) view).setText(app.label + "\n" + app.packageName);
        return view;
    }

    /** Checks the shown rows whose packages are bypassed, unchecks the others. */
    public void checkStoredRows() {
        Set<String> bypassApps = AppPrefs.getBypassApps();
        for (int i = 0; i < apps.size(); i++) {
            // Check marks are kept by position, so they are recomputed from the stored set for the
            // current rows.
            activity.mList.setItemChecked(i, bypassApps.contains(apps.get(i).packageName));
        }
        activity.updateSelectAllState();
    }

    /** Narrows the rows to the apps whose label or package name contains the text (any case). */
    public static class AppFilter extends Filter {
        private final AppListAdapter adapter;

        public AppFilter(AppListAdapter adapter) {
            this.adapter = adapter;
        }

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            // A null constraint becomes "", which every string contains, so all apps are shown.
            String query = constraint == null ? "" : constraint.toString().toLowerCase(Locale.ROOT);
            List<AppEntry> found = new ArrayList<>();
            for (AppEntry app : adapter.allApps) {
                // `String.valueOf` turns a null label into "null" rather than throwing.
                if (String.valueOf(app.label).toLowerCase(Locale.ROOT).contains(query)
                        || app.packageName.toLowerCase(Locale.ROOT).contains(query)) {
                    found.add(app);
                }
            }
            FilterResults results = new FilterResults();
            results.values = found;
            results.count = found.size();
            return results;
        }

        @Override
        @SuppressWarnings("unchecked")
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // Runs on the UI thread after the filtering; the new rows get their check marks set
            // again, since their positions changed.
            adapter.apps = (List<AppEntry>) results.values;
            adapter.notifyDataSetChanged();
            adapter.checkStoredRows();
        }
    }
}
