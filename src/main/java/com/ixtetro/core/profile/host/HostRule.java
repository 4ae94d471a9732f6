package com.ixtetro.core.profile.host;

import java.util.Locale;
import java.util.regex.Pattern;

/**
 * A line of a profile's [Host] section, for host names matching its pattern ('*' is any run of
 * characters, '?' one character: "*.example.com" is every subdomain of example.com).
 */
public abstract class HostRule {
    public final String pattern;
    private final Pattern regex;

    protected HostRule(String pattern) {
        this.pattern = pattern;
        StringBuilder re = new StringBuilder();
        for (String part : pattern.toLowerCase(Locale.ROOT).split("(?=[*?])|(?<=[*?])")) {
            re.append(part.equals("*") ? ".*" : part.equals("?") ? "." : Pattern.quote(part));
        }
        this.regex = Pattern.compile(re.toString());
    }

    public boolean matches(String host) {
        return host != null && regex.matcher(host.toLowerCase(Locale.ROOT)).matches();
    }
}
