/*
 * Fetches a profile through ProfileFetchTask and, in its callback, picks one message: fetch
 * failed, invalid, name taken, saved, or save failed. The list is reloaded and the message shown
 * only while the fragment is still attached.
 */
package com.ixtetro.ui;

import android.app.Activity;

import app.core.task.ProfileFetchTask;

import com.ixtetro.R;
import com.ixtetro.core.manager.ProfileManager;
import com.ixtetro.core.profile.Profile;
import com.ixtetro.fragment.ProfileFragment;

/** Downloads a profile from a URL and stores it as a new one (named after the URL), then lists it. */
public class ProfileDownloader {
    private final ProfileFragment fragment;
    private final Activity activity;
    private final String url;

    public ProfileDownloader(ProfileFragment fragment, Activity activity, String url) {
        this.fragment = fragment;
        this.activity = activity;
        this.url = url;
    }

    public void start() {
        new ProfileFetchTask(activity, url) {
            @Override
            public void onFetched(Profile profile) {
                int message;
                // The checks run in this order, so a null profile never reaches isValid and an
                // existing name is never overwritten.
                if (profile == null) {
                    message = R.string.fetch_remote_config_failed;
                } else if (!profile.isValid()) {
                    message = R.string.invalid_profile;
                } else if (ProfileManager.findProfile(profile.name) != null) {
                    message = R.string.profile_exists;
                } else {
                    // A failed save reuses the fetch-failed message.
                    message = ProfileManager.getInstance().saveProfile(profile) ? R.string.profile_saved
                            : R.string.fetch_remote_config_failed;
                }
                // The fragment may have left its activity during the fetch; then nothing is
                // reloaded or shown.
                if (fragment.isAdded()) {
                    fragment.onResume();
                    ProfileFragment.showMessageOnUiThread(fragment, activity.getString(message));
                }
            }
        }.fetch();
    }
}
