package com.ixtetro.ui;

import com.ixtetro.core.manager.ProfileManager;
import com.ixtetro.core.profile.Profile;
import com.ixtetro.fragment.ProfileFragment;

import java.text.ParseException;

/** Stores a copy of the row's profile under a new name. */
public class CloneProfileTask extends ProfileMenuTask {
    private final String newName;

    public CloneProfileTask(ProfileFragment.ProfileMenuListener listener, String newName) {
        super(listener);
        this.newName = newName;
    }

    @Override
    protected String doInBackground(Void... params) {
        Profile profile = ProfileManager.findProfile(listener.profileName);
        if (profile == null) {
            return "Profile " + listener.profileName + " not found";
        }
        if (ProfileManager.findProfile(newName) != null) {
            return "Profile " + newName + " already exists";
        }
        try {
            Profile clone = new Profile(newName, profile.content);
            if (!clone.isValid()) {
                return "Invalid profile name";
            }
            return ProfileManager.getInstance().saveProfile(clone) ? "Profile cloned" : "Clone failed";
        } catch (ParseException e) {
            return e.getMessage();
        }
    }
}
