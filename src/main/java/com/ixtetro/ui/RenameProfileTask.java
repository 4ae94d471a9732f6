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
        Profile profile = ProfileManager.findProfile(listener.profileName);
        if (profile == null) {
            return "Profile " + listener.profileName + " not found";
        }
        if (ProfileManager.findProfile(newName) != null) {
            return "Profile " + newName + " already exists";
        }
        try {
            Profile renamed = new Profile(newName, profile.content);
            if (!renamed.isValid()) {
                return "Invalid profile name";
            }
            if (!manager.saveProfile(renamed)) {
                return "Rename failed";
            }
            boolean selected = profile.selected;
            manager.deleteProfile(listener.profileName);
            if (selected) {
                manager.selectProfile(newName);
            }
            return "Profile renamed";
        } catch (IOException | ParseException e) {
            return e.getMessage();
        }
    }
}
