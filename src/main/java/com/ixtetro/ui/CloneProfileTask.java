/*
 * Clones the row's profile in the background and hands a status message to the shared post-execute
 * step.
 */
package com.ixtetro.ui;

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
        try {
            String error = storeCopy(newName, "Clone failed");
            // storeCopy returns null on success, so null maps to the success message.
            return error != null ? error : "Profile cloned";
        } catch (ParseException e) {
            // A parse failure is shown as its own message.
            return e.getMessage();
        }
    }
}
