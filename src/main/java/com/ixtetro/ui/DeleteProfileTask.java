/*
 * Deletes the row's profile in the background and reports success or failure as the message shown
 * afterwards.
 */
package com.ixtetro.ui;

import com.ixtetro.core.manager.ProfileManager;
import com.ixtetro.fragment.ProfileFragment;

/** Removes the row's profile. */
public class DeleteProfileTask extends ProfileMenuTask {
    public DeleteProfileTask(ProfileFragment.ProfileMenuListener listener) {
        super(listener);
    }

    @Override
    protected String doInBackground(Void... params) {
        return ProfileManager.getInstance().deleteProfile(listener.profileName) ? "Profile deleted" : "Delete failed";
    }
}
