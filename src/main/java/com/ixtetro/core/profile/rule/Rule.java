package com.ixtetro.core.profile.rule;

/**
 * A line of a profile's [Rule] section: what it matches ({@link #description}, the line without
 * its policy) and the policy (a proxy, a group, DIRECT or REJECT) it sends matches to.
 */
public abstract class Rule {
    public final String description;
    public final String policy;

    protected Rule(String description, String policy) {
        this.description = description;
        this.policy = policy;
    }
}
