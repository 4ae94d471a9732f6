/*
 * Records which domain each real IP was answered for and which IPs each domain got, keeping both
 * maps in step through forget. domainByIp is access-ordered and holds at most CAPACITY IPs; every
 * public method is synchronized on the instance.
 */
package com.ixtetro.core;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Real IPs learned from DNS answers and the domains they were answered for (the latest 4096).
 */
public class IpDomainMap {
    private static final int CAPACITY = 4096;

    private final Map<String, List<Integer>> ipsByDomain = new HashMap<>();
    /**
     * Access order means getDomain and put refresh an IP, so eviction drops the IP looked up or
     * learned longest ago.
     */
    private final LinkedHashMap<Integer, String> domainByIp = new LinkedHashMap<Integer, String>(16, 0.75f, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<Integer, String> eldest) {
            if (size() <= CAPACITY) {
                return false;
            }
            // The evicted IP also leaves its domain's list, so getIp cannot return it.
            forget(eldest.getValue(), eldest.getKey());
            return true;
        }
    };

    public synchronized String getDomain(int ip) {
        return domainByIp.get(ip);
    }

    /** The IP last learned for the domain; null if none. */
    public synchronized Integer getIp(String domain) {
        List<Integer> ips = ipsByDomain.get(domain);
        return ips == null ? null : ips.get(ips.size() - 1);
    }

    public synchronized Iterable<Integer> getIps(String domain) {
        List<Integer> ips = ipsByDomain.get(domain);
        return ips == null ? new ArrayList<>() : new ArrayList<>(ips);
    }

    public synchronized void put(String host, int ip) {
        String old = domainByIp.put(ip, host);
        // A repeated IP is first removed from its previous domain's list, so put("a", 1) twice
        // leaves a with [1], not [1, 1].
        if (old != null) {
            forget(old, ip);
        }
        List<Integer> ips = ipsByDomain.get(host);
        if (ips == null) {
            ips = new ArrayList<>();
            ipsByDomain.put(host, ips);
        }
        ips.add(ip);
    }

    private void forget(String domain, Integer ip) {
        List<Integer> ips = ipsByDomain.get(domain);
        if (ips != null && ips.remove(ip) && ips.isEmpty()) {
            ipsByDomain.remove(domain);
        }
    }
}
