package com.ixtetro.core.profile.group;

import com.ixtetro.core.common.AppPrefs;
import com.ixtetro.core.event.ProxyStateListener;

import java.util.Arrays;

/**
 * A line of a profile's [Proxy Group] section: a named choice among proxies, other groups, DIRECT
 * and REJECT. The user picks in a {@link Selector}; an auto-test group ({@link UrlTest}) is set by
 * latency tests. A stored choice is kept per profile in the preferences.
 */
public class ProxyGroup {
    private static final String KEY_PREFIX = "proxy_group_selection:";

    public final String name;
    public final String[] proxyNames;
    public int selectedIndex;

    protected ProxyGroup(String name, String[] proxyNames) {
        this.name = name;
        this.proxyNames = proxyNames;
    }

    /** The selected member's name; null for a group without members. */
    public String getSelected() {
        return selectedIndex >= 0 && selectedIndex < proxyNames.length ? proxyNames[selectedIndex] : null;
    }

    public boolean isSelectable() {
        return false;
    }

    public boolean isAutoTest() {
        return false;
    }

    /** Selects the member of that name here; an unknown name changes nothing. */
    public void select(String proxyName) {
        int index = Arrays.asList(proxyNames).indexOf(proxyName);
        if (index >= 0) {
            selectedIndex = index;
        }
    }

    /**
     * Selects member {@code index} of this group of the named profile; {@code save} stores the
     * choice, {@code notify} broadcasts it (the running VPN follows it).
     */
    public void select(String profileName, int index, boolean save, boolean notify) {
        if (index < 0 || index >= proxyNames.length) {
            return;
        }
        selectedIndex = index;
        if (save) {
            AppPrefs.getPreferences().edit().putString(key(profileName), proxyNames[index]).apply();
        }
        if (notify) {
            ProxyStateListener.notifyProxyGroupChanged(profileName, name, proxyNames[index], false);
        }
    }

    /** Takes the choice stored for this group of the named profile, if there is one. */
    public void refresh(String profileName) {
        select(AppPrefs.getPreferences().getString(key(profileName), null));
    }

    private String key(String profileName) {
        return KEY_PREFIX + profileName + ":" + name;
    }

    /** "select": the user picks the member. */
    public static class Selector extends ProxyGroup {
        public Selector(String name, String[] proxyNames) {
            super(name, proxyNames);
        }

        @Override
        public boolean isSelectable() {
            return true;
        }
    }

    /** "url-test" (the fastest member) or "fallback" (the first that works), tested against {@link #url}. */
    public static class UrlTest extends ProxyGroup {
        public final String type;
        public final String url;

        public UrlTest(String name, String[] proxyNames, String type, String url) {
            super(name, proxyNames);
            this.type = type;
            this.url = url;
        }

        @Override
        public boolean isAutoTest() {
            return true;
        }
    }
}
