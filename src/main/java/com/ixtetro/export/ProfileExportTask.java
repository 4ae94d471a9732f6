/*
 * Runs in the background, saving the first profile passed to execute as UTF-8 text and replacing
 * any file of the same name; the result is the written file or null.
 */
package com.ixtetro.export;

import android.os.AsyncTask;

import com.ixtetro.core.profile.Profile;
import com.ixtetro.log.AppHolder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/** Writes a profile's text to "&lt;name&gt;.conf" in a folder; the file, or null when it can't. */
public class ProfileExportTask extends AsyncTask<Profile, Void, File> {
    private final File dir;

    public ProfileExportTask(File dir) {
        this.dir = dir;
    }

    @Override
    protected File doInBackground(Profile... profiles) {
        // Only the first profile is written, and its name becomes the file name as it stands.
        File file = new File(dir, profiles[0].name + ".conf");
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(profiles[0].content.getBytes(StandardCharsets.UTF_8));
            return file;
        } catch (IOException e) {
            // A failure to open or write is logged and turns into a null result.
            AppHolder.error("ProfileExportTask", "export " + profiles[0].name + ": " + e.getMessage());
            return null;
        }
    }
}
