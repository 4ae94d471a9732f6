package com.ixtetro.core.profile;

import com.ixtetro.core.profile.proxy.Proxy;

/**
 * Where a connection goes: the proxy chosen for it, and the rule (its description, or a reason such
 * as "SELF", "DNS", "OUTBOUND", "DEFAULT") that chose it.
 */
public class RouteResult {
    public final Proxy proxy;
    public final String rule;

    public RouteResult(Proxy proxy, String rule) {
        this.proxy = proxy;
        this.rule = rule;
    }
}
