package com.ixtetro.core.profile;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.SparseIntArray;

import com.ixtetro.core.profile.group.ProxyGroup;
import com.ixtetro.core.profile.host.HostRule;
import com.ixtetro.core.profile.proxy.DirectProxy;
import com.ixtetro.core.profile.proxy.Proxy;
import com.ixtetro.core.profile.proxy.RejectProxy;
import com.ixtetro.core.profile.rule.Rule;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import profile.ProfileItem;

/**
 * A proxy profile parsed from its text (see {@link ProfileParser} for the format): proxies, proxy
 * groups, rules, host rules and DNS servers. A text with an error is refused whole.
 */
public class Profile implements Parcelable, ProfileItem {
    /** The addresses the tunnel gives apps for the system's DNS servers (first and second). */
    public static final String[] SYSTEM_DNS_PLACEHOLDERS = {"192.18.0.3", "192.18.0.4"};

    public String name;
    public final String content;
    public boolean selected;
    /** When the stored text was last written, in ms; 0 if never stored. */
    public long lastUpdateTime;
    /** Where a managed profile is updated from; null for a local one. */
    public UpdateInfo updateInfo;
    public final List<Proxy> proxies = new ArrayList<>();
    public final Groups proxyGroups = new Groups();
    /** In global mode, everything goes to this group's choice among all proxies and groups. */
    public ProxyGroup globalGroup;
    final List<Rule> rules = new ArrayList<>();
    public final List<HostRule> hostRules = new ArrayList<>();
    /** IPv4 addresses, or "system" for the device's own DNS servers. */
    public final List<String> dnsServers = new ArrayList<>();
    /** DNS servers the tunnel adds: the system DNS placeholders when "system" is used. */
    public final List<String> extraDnsServers = new ArrayList<>();
    public final DnsPorts dnsPorts = new DnsPorts();
    /** The FINAL rule's policy (DIRECT without one). */
    public String defaultProxy;

    /**
     * @throws ParseException for the first error, its line number as the error offset.
     */
    public Profile(String name, String content) throws ParseException {
        this.name = name;
        this.content = content;
        new ProfileParser(this).parse(content == null ? "" : content);
    }

    public List<Rule> getRules() {
        return rules;
    }

    /**
     * The proxy a policy name stands for: DIRECT, REJECT, a proxy, or a group's current choice;
     * null for an unknown name.
     */
    public Proxy getProxy(String policy) {
        Set<String> seen = new HashSet<>();
        String current = policy;
        while (current != null && seen.add(current)) {
            if (current.equalsIgnoreCase("DIRECT")) {
                return DirectProxy.INSTANCE;
            }
            if (current.equalsIgnoreCase("REJECT")) {
                return RejectProxy.INSTANCE;
            }
            for (Proxy proxy : proxies) {
                if (proxy.name.equals(current)) {
                    return proxy;
                }
            }
            ProxyGroup group = globalGroup != null && globalGroup.name.equals(current) ? globalGroup : proxyGroups.get(current);
            current = group == null ? null : group.getSelected();
        }
        return null;
    }

    @Override
    public String name() {
        return name;
    }

    /** Profiles are told apart by name, and a stored text's versions by when it was written. */
    @Override
    public Object identity() {
        return name;
    }

    @Override
    public Object version() {
        return lastUpdateTime;
    }

    /** Two reads of one stored text are one profile, as the profile lists count them. */
    @Override
    public boolean equals(Object o) {
        return o instanceof Profile && Objects.equals(name, ((Profile) o).name) && lastUpdateTime == ((Profile) o).lastUpdateTime;
    }

    @Override
    public int hashCode() {
        return Objects.hash(name, lastUpdateTime);
    }

    /** A name under which the profile can be stored. */
    public boolean isValid() {
        return !TextUtils.isEmpty(name) && name.indexOf('/') < 0 && !name.startsWith(".");
    }

    /** The groups of the [Proxy Group] section, in order, also looked up by name. */
    public static class Groups extends ArrayList<ProxyGroup> {
        public ProxyGroup get(String name) {
            for (ProxyGroup group : this) {
                if (group.name.equals(name)) {
                    return group;
                }
            }
            return null;
        }
    }

    /** DNS servers given with a port of their own: address (int, network order) to port; 0 if none. */
    public static class DnsPorts {
        public final SparseIntArray map = new SparseIntArray();
    }

    /** From the "#!MANAGED-CONFIG url interval=seconds strict=bool" first line. */
    public static class UpdateInfo {
        public final String url;
        /** Seconds after an update at which the profile expires. */
        public final long interval;
        /** Strict: an expired profile must be updated before use. */
        public final boolean force;

        public UpdateInfo(String url, long interval, boolean force) {
            this.url = url;
            this.interval = interval;
            this.force = force;
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeString(content);
        dest.writeInt(selected ? 1 : 0);
        dest.writeLong(lastUpdateTime);
    }

    public static final Creator<Profile> CREATOR = new Creator<Profile>() {
        @Override
        public Profile createFromParcel(Parcel in) {
            try {
                Profile profile = new Profile(in.readString(), in.readString());
                profile.selected = in.readInt() != 0;
                profile.lastUpdateTime = in.readLong();
                return profile;
            } catch (ParseException e) {
                throw new IllegalStateException(e);
            }
        }

        @Override
        public Profile[] newArray(int size) {
            return new Profile[size];
        }
    };
}
