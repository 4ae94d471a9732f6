package com.ixtetro.ui;

import android.os.AsyncTask;

import com.ixtetro.fragment.ProfileFragment;

/**
 * A profile-list action run in the background for a row's menu; then the list is loaded again and
 * the outcome shown.
 */
abstract class ProfileMenuTask extends AsyncTask<Void, Void, String> {
    final ProfileFragment.ProfileMenuListener listener;

    ProfileMenuTask(ProfileFragment.ProfileMenuListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onPostExecute(String message) {
        if (listener.fragment.isAdded()) {
            listener.fragment.D();
            ProfileFragment.showMessageOnUiThread(listener.fragment, message);
        }
    }
}
