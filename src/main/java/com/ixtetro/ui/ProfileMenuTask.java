package com.ixtetro.ui;

import android.os.AsyncTask;

import com.ixtetro.core.manager.ProfileManager;
import com.ixtetro.core.profile.Profile;
import com.ixtetro.fragment.ProfileFragment;

import java.text.ParseException;

/**
 * A profile-list action run in the background for a row's menu; then the list is loaded again and
 * the outcome shown.
 */
abstract class ProfileMenuTask extends AsyncTask<Void, Void, String> {
    final ProfileFragment.ProfileMenuListener listener;

    ProfileMenuTask(ProfileFragment.ProfileMenuListener listener) {
        this.listener = listener;
    }

    /**
     * Stores the row's profile again under {@code newName}; null when stored, else the message why not
     * ({@code failure} when saving fails).
     */
    String storeCopy(String newName, String failure) throws ParseException {
        Profile profile = ProfileManager.findProfile(listener.profileName);
        if (profile == null) {
            return "Profile " + listener.profileName + " not found";
        }
        if (ProfileManager.findProfile(newName) != null) {
            return "Profile " + newName + " already exists";
        }
        Profile copy = new Profile(newName, profile.content);
        if (!copy.isValid()) {
            return "Invalid profile name";
        }
        return ProfileManager.getInstance().saveProfile(copy) ? null : failure;
    }

    @Override
    protected void onPostExecute(String message) {
        if (listener.fragment.isAdded()) {
            listener.fragment.onResume();
            ProfileFragment.showMessageOnUiThread(listener.fragment, message);
        }
    }
}
