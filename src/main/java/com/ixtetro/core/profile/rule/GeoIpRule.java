/*
 * Keeps the country code of a GEOIP line; the description reads "GEOIP,<code>".
 */
package com.ixtetro.core.profile.rule;

/** GEOIP,&lt;ISO country code&gt;,policy */
public class GeoIpRule extends Rule {
    public final String countryCode;

    public GeoIpRule(String countryCode, String policy) {
        super("GEOIP," + countryCode, policy);
        this.countryCode = countryCode;
    }
}
