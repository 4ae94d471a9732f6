/*
 * Refetches a profile from its URL through `ProfileFetchTask` and stores the result under a fixed
 * name. It reports success or failure to the user.
 */
package app.core.ui;

import android.app.Activity;

import androidx.fragment.app.Fragment;

import com.google.android.material.snackbar.Snackbar;

import app.core.task.ProfileFetchTask;

import com.ixtetro.R;
import com.ixtetro.core.common.AppPrefs;
import com.ixtetro.core.event.ProxyStateListener;
import com.ixtetro.core.manager.ProfileManager;
import com.ixtetro.core.profile.Profile;

/** Updates a stored profile from its remote URL: the fetched text replaces it under its own name. */
public class ProfileUpdateTask {
    private final Fragment fragment;
    private final Activity activity;
    private final String url;
    private final String name;

    public ProfileUpdateTask(Fragment fragment, Activity activity, String url, String name) {
        this.fragment = fragment;
        this.activity = activity;
        this.url = url;
        this.name = name;
    }

    public void start() {
        new ProfileFetchTask(activity, url) {
            @Override
            public void onFetched(Profile profile) {
                boolean saved = false;
                if (profile != null) {
                    // The name derived from the URL is replaced, so the profile is stored under
                    // the given name.
                    profile.name = name;
                    saved = ProfileManager.getInstance().saveProfile(profile);
                }
                if (saved) {
                    ProxyStateListener.notifyProfileUpdated(name);
                }
                // A failed fetch (null) and a failed save show the same message.
                int message = saved ? R.string.fetch_remote_config_success : R.string.fetch_remote_config_failed;
                // The fragment may have lost its view by the time the fetch ends; a toast is shown
                // then instead.
                if (fragment.getView() != null) {
                    Snackbar.make(fragment.getView(), message, Snackbar.LENGTH_SHORT).show();
                } else {
                    AppPrefs.showToast(message);
                }
            }
        }.fetch();
    }
}
