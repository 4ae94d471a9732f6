package com.ixtetro.core.manager;

import android.content.Context;
import android.os.Looper;

import androidx.lifecycle.MutableLiveData;

import app.main.helper.ProfileUtils;

import com.ixtetro.core.common.AppPrefs;
import com.ixtetro.core.profile.Profile;
import com.ixtetro.log.AppHolder;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The stored profiles: one text file each, "&lt;name&gt;.conf" in the app's files dir "profiles";
 * the selected one's name in the preferences. Loading a profile parses it and applies the proxy
 * group choices stored for it.
 */
public class ProfileManager {
    private static final String KEY_SELECTED = "selected_profile_name";
    private static final String SUFFIX = ".conf";

    /** The selected profile, as it changes (set once the selection is first read or changed). */
    public static final MutableLiveData<Profile> selectedProfile = new MutableLiveData<>();
    /** The stored profiles, as last listed. */
    public static final MutableLiveData<List<Profile>> profiles = new MutableLiveData<>();

    private static ProfileManager instance;

    private final Context context;
    private final File dir;
    private Profile current;

    private ProfileManager(Context context) {
        this.context = context;
        this.dir = new File(context.getFilesDir(), "profiles");
    }

    public static synchronized ProfileManager getInstance() {
        Context context = AppHolder.getContext();
        if (instance == null || instance.context != context) {
            instance = new ProfileManager(context);
        }
        return instance;
    }

    /** The stored profile of that name, or null when there is none or it does not parse. */
    public static Profile findProfile(String name) {
        if (name == null) {
            return null;
        }
        ProfileManager manager = getInstance();
        synchronized (manager) {
            if (manager.current != null && manager.current.name.equals(name)) {
                return manager.current;
            }
            try {
                return manager.load(name);
            } catch (IOException | ParseException e) {
                AppHolder.error("ProfileManager", "load profile " + name + ": " + e.getMessage());
                return null;
            }
        }
    }

    /** The selected profile; null when none is selected or it no longer loads. */
    public synchronized Profile getCurrentProfile() {
        if (current == null) {
            String name = AppPrefs.getPreferences().getString(KEY_SELECTED, null);
            if (name != null) {
                try {
                    current = load(name);
                    current.selected = true;
                    publish(selectedProfile, current);
                } catch (IOException | ParseException e) {
                    AppHolder.error("ProfileManager", "load selected profile " + name + ": " + e.getMessage());
                }
            }
        }
        return current;
    }

    /** Every stored profile that parses, by name; a file that does not is logged and left out. */
    public synchronized List<Profile> getProfiles() {
        Profile selected = getCurrentProfile();
        List<Profile> list = new ArrayList<>();
        String[] files = dir.list();
        if (files != null) {
            Arrays.sort(files);
            for (String file : files) {
                if (!file.endsWith(SUFFIX)) {
                    continue;
                }
                String name = file.substring(0, file.length() - SUFFIX.length());
                if (selected != null && selected.name.equals(name)) {
                    list.add(selected);
                    continue;
                }
                try {
                    list.add(load(name));
                } catch (IOException | ParseException e) {
                    AppHolder.error("ProfileManager", "load profile " + name + ": " + e.getMessage());
                }
            }
        }
        publish(profiles, list);
        return list;
    }

    /**
     * Makes the named profile the selected one.
     *
     * @throws FileNotFoundException when there is no such profile
     * @throws ParseException when its text does not parse
     */
    public synchronized void selectProfile(String name) throws IOException, ParseException {
        Profile profile = load(name);
        AppPrefs.getPreferences().edit().putString(KEY_SELECTED, name).apply();
        if (current != null) {
            current.selected = false;
        }
        profile.selected = true;
        current = profile;
        publish(selectedProfile, profile);
    }

    /** Stores the profile under its name (replacing one of that name); false when it cannot be written. */
    public synchronized boolean saveProfile(Profile profile) {
        if (!profile.isValid()) {
            throw new IllegalArgumentException("invalid profile name: " + profile.name);
        }
        File file = fileOf(profile.name);
        if (!dir.isDirectory() && !dir.mkdirs()) {
            AppHolder.error("ProfileManager", "cannot create " + dir);
            return false;
        }
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(profile.content.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            AppHolder.error("ProfileManager", "save profile " + profile.name + ": " + e.getMessage());
            return false;
        }
        profile.lastUpdateTime = file.lastModified();
        if (current != null && current.name.equals(profile.name)) {
            reloadProfile(profile.name);
        }
        return true;
    }

    /** Whether a stored profile has exactly this text. */
    public synchronized boolean contains(String content) {
        String[] files = dir.list();
        if (files != null) {
            for (String file : files) {
                try {
                    if (file.endsWith(SUFFIX) && read(new File(dir, file)).equals(content)) {
                        return true;
                    }
                } catch (IOException e) {
                    AppHolder.error("ProfileManager", "read " + file + ": " + e.getMessage());
                }
            }
        }
        return false;
    }

    /** Loads the named profile again from its file (the selected one is replaced); null when it fails. */
    public synchronized Profile reloadProfile(String name) {
        try {
            Profile profile = load(name);
            if (current != null && current.name.equals(name)) {
                profile.selected = true;
                current = profile;
                publish(selectedProfile, profile);
            }
            return profile;
        } catch (IOException | ParseException e) {
            AppHolder.error("ProfileManager", "reload profile " + name + ": " + e.getMessage());
            return null;
        }
    }

    private Profile load(String name) throws IOException, ParseException {
        File file = fileOf(name);
        if (!file.isFile()) {
            throw new FileNotFoundException("Profile " + name + " not found");
        }
        Profile profile = new Profile(name, read(file));
        profile.lastUpdateTime = file.lastModified();
        ProfileUtils.setup(profile);
        return profile;
    }

    private File fileOf(String name) {
        return new File(dir, name + SUFFIX);
    }

    private static String read(File file) throws IOException {
        byte[] bytes = new byte[(int) file.length()];
        try (FileInputStream in = new FileInputStream(file)) {
            int n = 0;
            while (n < bytes.length) {
                int read = in.read(bytes, n, bytes.length - n);
                if (read < 0) {
                    break;
                }
                n += read;
            }
            return new String(bytes, 0, n, StandardCharsets.UTF_8);
        }
    }

    private static <T> void publish(MutableLiveData<T> data, T value) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            data.setValue(value);
        } else {
            data.postValue(value);
        }
    }
}
