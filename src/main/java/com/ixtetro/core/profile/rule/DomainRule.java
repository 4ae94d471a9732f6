/*
 * Matches host names against a domain in one of three ways; both sides are compared in lower case.
 */
package com.ixtetro.core.profile.rule;

import java.util.Locale;

/** DOMAIN (the host itself), DOMAIN-SUFFIX (it and its subdomains) or DOMAIN-KEYWORD (hosts containing it). */
public class DomainRule extends Rule {
    public final String type;
    public final String domain;

    public DomainRule(String type, String domain, String policy) {
        super(type + "," + domain, policy);
        this.type = type;
        this.domain = domain.toLowerCase(Locale.ROOT);
    }

    public boolean matches(String host) {
        if (host == null) {
            return false;
        }
        String h = host.toLowerCase(Locale.ROOT);
        // A trailing root dot is dropped, so "Example.COM." matches DOMAIN example.com.
        if (h.endsWith(".")) {
            h = h.substring(0, h.length() - 1);
        }
        switch (type) {
            case "DOMAIN":
                return h.equals(domain);
            case "DOMAIN-SUFFIX":
                // The dot before the suffix keeps "notexample.com" from matching example.com,
                // while "a.example.com" does.
                return h.equals(domain) || h.endsWith("." + domain);
            // Any type other than DOMAIN and DOMAIN-SUFFIX acts as a keyword match.
            default:
                return h.contains(domain);
        }
    }
}
