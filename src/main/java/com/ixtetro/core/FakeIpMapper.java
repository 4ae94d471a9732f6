package com.ixtetro.core;

import android.text.TextUtils;

import com.ixtetro.core.common.IpUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * Fake IPs handed out in DNS answers for domains that a rule sends through a proxy (or rejects), so
 * that a later connection to the fake IP can be matched to its domain. A domain keeps its IP; when
 * the pool is used up, the oldest IPs are given out again.
 */
public class FakeIpMapper {
    /** The pool: 192.18.1.0 to 192.18.255.254, beside the tunnel's own 192.18.0.x addresses. */
    static final int FIRST = 0xC0120100;
    static final int LAST = 0xC012FFFE;

    private final Map<String, Entry> byDomain = new HashMap<>();
    private final Map<Integer, Entry> byIp = new HashMap<>();
    private int next = FIRST;

    public static class Entry {
        public final String domain;
        public final int ip;
        /** The policy of the rule that asked for it ("REJECT" for a rejected domain). */
        public String policy;

        Entry(String domain, int ip, String policy) {
            this.domain = domain;
            this.ip = ip;
            this.policy = policy;
        }
    }

    /** The domain a fake IP stands for; null when the IP was not given out. */
    public synchronized Entry lookup(int ip) {
        return byIp.get(ip);
    }

    public synchronized boolean isFakeIp(int ip) {
        return byIp.containsKey(ip);
    }

    /** The fake IP of the domain (a new one on its first call); null for an empty domain. */
    public synchronized String allocate(String domain, String policy) {
        if (TextUtils.isEmpty(domain)) {
            return null;
        }
        Entry entry = byDomain.get(domain);
        if (entry == null) {
            int ip = next;
            next = ip == LAST ? FIRST : ip + 1;
            Entry old = byIp.remove(ip);
            if (old != null) {
                byDomain.remove(old.domain);
            }
            entry = new Entry(domain, ip, policy);
            byDomain.put(domain, entry);
            byIp.put(ip, entry);
        }
        entry.policy = policy;
        return IpUtils.intToIp(entry.ip);
    }
}
