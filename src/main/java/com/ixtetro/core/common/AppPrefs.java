package com.ixtetro.core.common;

import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import com.ixtetro.R;
import com.ixtetro.log.AppHolder;

/** The app's preferences (the default SharedPreferences); a setting's default comes from its string resource. */
public final class AppPrefs {
    private AppPrefs() {
    }

    public static SharedPreferences getPrefs() {
        return PreferenceManager.getDefaultSharedPreferences(AppHolder.getContext());
    }

    private static String getString(int keyRes, int defaultRes) {
        return getPrefs().getString(AppHolder.getContext().getString(keyRes), AppHolder.getContext().getString(defaultRes));
    }

    /** Base URL of the translators' members API, ending in "/". */
    public static String getCrowdinApiUrl() {
        return getString(R.string.setting_crowdin_api_url_key, R.string.crowdin_api_url);
    }

    public static String getCrowdinProjectId() {
        return getString(R.string.setting_crowdin_project_id_key, R.string.crowdin_project_id);
    }

    public static String getSponsorsUrl() {
        return getString(R.string.setting_sponsors_url_key, R.string.sponsors_url);
    }
}
