/*
 * Runs `loadApps` off the main thread, then installs a new adapter on the activity's list. It sets
 * the check marks, hides the loading view and rebuilds the menu.
 */
package app.core.ui;

import android.os.AsyncTask;
import android.text.TextUtils;
import android.view.View;

import app.core.adapter.AppListAdapter;
import app.core.model.AppEntry;

import com.ixtetro.activity.BypassAppsActivity;

import java.util.List;

/** Loads the app list of the bypass screen in the background, then shows it with the stored rows checked. */
public class AppLoadTask extends AsyncTask<Void, Void, List<AppEntry>> {
    private final BypassAppsActivity activity;

    public AppLoadTask(BypassAppsActivity activity) {
        this.activity = activity;
    }

    @Override
    protected List<AppEntry> doInBackground(Void... params) {
        return BypassAppsActivity.loadApps(activity);
    }

    @Override
    protected void onPostExecute(List<AppEntry> apps) {
        // The activity may have gone while loading, and its views must not be touched then.
        if (activity.isFinishing() || activity.isDestroyed()) {
            return;
        }
        activity.adapter = new AppListAdapter(activity, apps);
        activity.mList.setAdapter(activity.adapter);
        // Runs after `setAdapter`, so the check marks match the rows just installed.
        activity.adapter.checkStoredRows();
        activity.mLoading.setVisibility(View.GONE);
        activity.supportInvalidateOptionsMenu();
        CharSequence query = activity.mSearchEdit.getText();
        // A search typed during loading is applied now. The filter runs asynchronously, and its
        // result sets the check marks again.
        if (!TextUtils.isEmpty(query)) {
            new AppListAdapter.AppFilter(activity.adapter).filter(query);
        }
    }
}
