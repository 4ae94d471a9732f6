/*
 * Renames the profile of the listener's row in the background by storing a copy under newName,
 * then deleting the old profile and selecting the copy if the old one was selected. The result is
 * a message: storeCopy's error, a success text, or an exception's message.
 */
package com.ixtetro.ui;

import com.ixtetro.core.manager.ProfileManager;
import com.ixtetro.core.profile.Profile;
import com.ixtetro.fragment.ProfileFragment;

import java.io.IOException;
import java.text.ParseException;

/** Stores the row's profile under a new name instead of its own; a selected one stays selected. */
public class RenameProfileTask extends ProfileMenuTask {
    private final String newName;

    public RenameProfileTask(ProfileFragment.ProfileMenuListener listener, String newName) {
        super(listener);
        this.newName = newName;
    }

    @Override
    protected String doInBackground(Void... params) {
        ProfileManager manager = ProfileManager.getInstance();
        // Looked up before the old profile is deleted, so its selected flag can still be read
        // afterwards.
        Profile profile = ProfileManager.findProfile(listener.profileName);
        try {
            String error = storeCopy(newName, "Rename failed");
            if (error != null) {
                return error;
            }
            // Deleted only after the copy is stored, so a failed copy leaves the original profile
            // in place.
            manager.deleteProfile(listener.profileName);
            if (profile.selected) {
                manager.selectProfile(newName);
            }
            return "Profile renamed";
        } catch (IOException | ParseException e) {
            return e.getMessage();
        }
    }
}
