/*
 * Checks the profile text format from end to end. It covers parsing of the General, Proxy, Proxy
 * Group, Rule and Host sections and the MANAGED-CONFIG header, and storing and selecting through
 * ProfileManager. It also covers matching by each rule kind and refusal of bad text by a
 * ParseException that names the line in both its message and its error offset.
 */
package com.ixtetro.core.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import com.ixtetro.core.common.IpUtils;
import com.ixtetro.core.manager.ProfileManager;
import com.ixtetro.core.profile.host.HostAddressRule;
import com.ixtetro.core.profile.host.HostServerRule;
import com.ixtetro.core.profile.proxy.DirectProxy;
import com.ixtetro.core.profile.proxy.ShadowsocksProxy;
import com.ixtetro.core.profile.proxy.VmessProxy;
import com.ixtetro.core.profile.rule.AppRule;
import com.ixtetro.core.profile.rule.DomainRule;
import com.ixtetro.core.profile.rule.FinalRule;
import com.ixtetro.core.profile.rule.GeoIpRule;
import com.ixtetro.core.profile.rule.IpCidrRule;
import com.ixtetro.core.profile.rule.Rule;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.text.ParseException;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ProfileTest {
    /**
     * TEXT has one entry of each kind the first test checks: three DNS server forms, three proxy
     * types, a select group whose first member is another group, five rules and two host rules.
     */
    static final String TEXT = "#!MANAGED-CONFIG http://127.0.0.1/home.conf interval=3600 strict=true\n"
            + "[General]\n"
            + "dns-server = system, 1.1.1.1, 10.0.0.2:5353\n"
            + "[Proxy]\n"
            + "HK = ss, hk.example.com, 8388, encrypt-method=aes-128-gcm, password=pw, obfs=http, obfs-host=b.com, udp-relay=true\n"
            + "US = vmess, us.example.com, 443, username=0b2c, ws=true, tls=true\n"
            + "Web = http, 10.1.1.1, 8080, user, pass\n"
            + "[Proxy Group]\n"
            + "Proxy = select, Auto, HK, DIRECT\n"
            + "Auto = url-test, US, HK, url=http://127.0.0.1/t\n"
            + "[Rule]\n"
            + "PROCESS-NAME,com.example.app,REJECT\n"
            + "DOMAIN-SUFFIX,google.com,Proxy\n"
            + "IP-CIDR,192.168.0.0/16,DIRECT\n"
            + "GEOIP,cn,DIRECT\n"
            + "FINAL,Proxy\n"
            + "[Host]\n"
            + "*.local.test = 10.0.0.9\n"
            + "example.org = server:8.8.8.8\n";

    Context context;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
    }

    @Test
    public void profileIsParsedStoredAndSelected() throws Exception {
        ProfileManager manager = ProfileManager.getInstance();
        assertNull(manager.getCurrentProfile());
        assertTrue(manager.saveProfile(new Profile("Home", TEXT)));
        manager.selectProfile("Home");

        Profile p = manager.getCurrentProfile();
        assertEquals("Home", p.name);
        assertTrue(p.selected);
        assertEquals(Arrays.asList("system", "1.1.1.1", "10.0.0.2"), p.dnsServers);
        assertEquals(Arrays.asList(Profile.SYSTEM_DNS_PLACEHOLDERS), p.extraDnsServers);
        assertEquals(5353, p.dnsPorts.map.get(IpUtils.ipToInt("10.0.0.2")));
        ShadowsocksProxy hk = (ShadowsocksProxy) p.getProxy("HK");
        assertTrue(hk.udpRelay);
        // The obfs and obfs-host options are joined, in text order, into one semicolon-separated
        // string.
        assertEquals("obfs=http;obfs-host=b.com", hk.pluginOptions);
        assertTrue(p.getProxy("US") instanceof VmessProxy);
        // Proxy selects Auto, which selects US
        assertSame(p.getProxy("US"), p.getProxy("Proxy"));
        // Built-in policies are found case-insensitively, so lowercase direct still returns the
        // shared DirectProxy instance.
        assertSame(DirectProxy.INSTANCE, p.getProxy("direct"));
        assertTrue(p.proxyGroups.get("Proxy").isSelectable());
        assertTrue(p.proxyGroups.get("Auto").isAutoTest());
        // The global group lists proxies and then groups, each in text order, with no entry for
        // DIRECT.
        assertEquals(Arrays.asList("HK", "US", "Web", "Proxy", "Auto"), Arrays.asList(p.globalGroup.proxyNames));

        List<Rule> rules = p.getRules();
        // Rule lines map one to one onto rule objects in text order; GEOIP codes come out
        // upper-cased, so cn becomes CN.
        assertEquals(5, rules.size());
        assertEquals("com.example.app", ((AppRule) rules.get(0)).packageName);
        assertEquals("REJECT", rules.get(0).policy);
        assertTrue(rules.get(1) instanceof DomainRule);
        assertTrue(rules.get(2) instanceof IpCidrRule);
        assertEquals("CN", ((GeoIpRule) rules.get(3)).countryCode);
        assertTrue(rules.get(4) instanceof FinalRule);
        assertEquals("Proxy", p.defaultProxy);
        assertEquals("10.0.0.9", ((HostAddressRule) p.hostRules.get(0)).address);
        assertEquals("8.8.8.8", ((HostServerRule) p.hostRules.get(1)).server);
        assertEquals("http://127.0.0.1/home.conf", p.updateInfo.url);
        assertEquals(3600, p.updateInfo.interval);
        assertTrue(p.updateInfo.force);

        // a group choice is stored with the profile and comes back when it is loaded again
        p.proxyGroups.get("Proxy").select("Home", 1, true, false);
        // reloadProfile reads the profile again and makes the new object current; Proxy now
        // resolves to HK, its second member, instead of Auto.
        Profile reloaded = manager.reloadProfile("Home");
        assertSame(reloaded, manager.getCurrentProfile());
        assertSame(reloaded.getProxy("HK"), reloaded.getProxy("Proxy"));
        assertEquals(1, manager.getProfiles().size());
        assertTrue(manager.contains(TEXT));

        // a stored text with an error is refused with its reason; the selection stays
        File broken = new File(context.getFilesDir(), "profiles/Broken.conf");
        try (FileOutputStream out = new FileOutputStream(broken)) {
            out.write("[Proxy]\nX = ss, h.example, 1, password=p\n".getBytes());
        }
        try {
            manager.selectProfile("Broken");
            fail();
        } catch (ParseException e) {
            assertEquals("line 2: missing encrypt-method", e.getMessage());
        }
        // The failed selection leaves Home current, and the broken file is not counted among the
        // profiles even though it lies in the same folder.
        assertEquals("Home", manager.getCurrentProfile().name);
        assertEquals(1, manager.getProfiles().size());
    }

    @Test
    public void rulesMatchWhatTheyName() throws Exception {
        Profile p = new Profile("p", "[Rule]\nDOMAIN,a.com,DIRECT\nDOMAIN-SUFFIX,google.com,DIRECT\n"
                + "DOMAIN-KEYWORD,ads,DIRECT\nIP-CIDR,192.168.0.0/16,DIRECT\nIP-CIDR,0.0.0.0/0,DIRECT\n"
                + "[Host]\n*.local.test = 1.2.3.4\n");
        DomainRule exact = (DomainRule) p.getRules().get(0);
        DomainRule suffix = (DomainRule) p.getRules().get(1);
        DomainRule keyword = (DomainRule) p.getRules().get(2);
        // Matching ignores case, so A.com hits the exact rule, which still rejects the subdomain
        // b.a.com.
        assertTrue(exact.matches("A.com") && !exact.matches("b.a.com"));
        // A trailing dot still matches the suffix, while notgoogle.com fails because the suffix
        // must start at a label boundary.
        assertTrue(suffix.matches("google.com") && suffix.matches("www.google.com."));
        assertFalse(suffix.matches("notgoogle.com"));
        assertTrue(keyword.matches("x.ads.net") && !keyword.matches("example.net"));
        IpCidrRule lan = (IpCidrRule) p.getRules().get(3);
        assertTrue(lan.matches(IpUtils.ipToInt("192.168.200.1")));
        assertFalse(lan.matches(IpUtils.ipToInt("192.169.0.1")));
        assertTrue(((IpCidrRule) p.getRules().get(4)).matches(IpUtils.ipToInt("8.8.8.8")));
        // The leading *. needs at least one more label: a.b.local.test matches, but local.test
        // itself does not.
        assertTrue(p.hostRules.get(0).matches("a.b.local.test"));
        assertFalse(p.hostRules.get(0).matches("local.test"));
        assertEquals("192.168.200.1", IpUtils.intToIp(IpUtils.ipToInt("192.168.200.1")));
    }

    @Test
    public void errorsAreRefusedWithLineAndReason() {
        assertRefused("dns-server = 1.1.1.1\n", 1, "line outside any section");
        assertRefused("[Rule]\nDOMAIN,a.com,Nowhere\n", 2, "unknown policy 'Nowhere'");
        assertRefused("[Proxy Group]\nG = select, A\n[Proxy]\nB = direct\n", 2, "unknown policy 'A'");
        assertRefused("[Proxy]\nA = direct\nA = reject\n", 3, "duplicate name 'A'");
        // Ports above 65535 and prefixes longer than 32 bits are refused, with the offending value
        // quoted.
        assertRefused("[Proxy]\nA = socks5, h.example, 70000\n", 2, "invalid port '70000'");
        assertRefused("[Rule]\nIP-CIDR,10.0.0.0/33,DIRECT\n", 2, "invalid IP-CIDR '10.0.0.0/33'");
        assertRefused("[Rule]\nURL-REGEX,^http,DIRECT\n", 2, "unknown rule type 'URL-REGEX'");
        assertRefused("[General]\ndns-server = 1.1.1\n", 2, "invalid DNS server address '1.1.1'");
        assertRefused("[Host]\na.com\n", 2, "expected 'name = value'");
    }

    /**
     * Requires the message to read 'line N: reason' and getErrorOffset to hold N, a line number
     * rather than a character position.
     */
    private static void assertRefused(String text, int line, String reason) {
        try {
            new Profile("p", text);
            fail("accepted: " + text);
        } catch (ParseException e) {
            assertEquals("line " + line + ": " + reason, e.getMessage());
            assertEquals(line, e.getErrorOffset());
        }
    }
}
