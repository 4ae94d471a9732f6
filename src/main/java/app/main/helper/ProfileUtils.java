package app.main.helper;

import com.ixtetro.core.profile.Profile;
import com.ixtetro.core.profile.group.ProxyGroup;

/**
 * Helpers for stored profiles.
 */
public final class ProfileUtils {
    private ProfileUtils() {
    }

    /**
     * Sets a loaded profile up for use: each proxy group (and the global group) takes the choice
     * stored for it in this profile.
     */
    public static void setup(Profile profile) {
        for (ProxyGroup group : profile.proxyGroups) {
            group.refresh(profile.name);
        }
        if (profile.globalGroup != null) {
            profile.globalGroup.refresh(profile.name);
        }
    }
}
