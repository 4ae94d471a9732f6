/*
 * Parses profile text line by line into the given Profile, dispatching each line on the current
 * section and filling its proxies, groups, rules, host rules and DNS settings as it goes. Every
 * proxy and group name goes into a shared set, and every policy or group member into a reference
 * list with its line. finish checks those references only after the whole text is read, so a name
 * may be used before the line that defines it. finish also builds the GLOBAL group, defaults the
 * DNS servers and sets the default policy. Each error is a ParseException naming the current line,
 * and the first one stops parsing.
 */
package com.ixtetro.core.profile;

import com.ixtetro.core.common.IpUtils;
import com.ixtetro.core.profile.group.ProxyGroup;
import com.ixtetro.core.profile.host.HostAddressRule;
import com.ixtetro.core.profile.host.HostServerRule;
import com.ixtetro.core.profile.proxy.DirectProxy;
import com.ixtetro.core.profile.proxy.HttpProxy;
import com.ixtetro.core.profile.proxy.Proxy;
import com.ixtetro.core.profile.proxy.RejectProxy;
import com.ixtetro.core.profile.proxy.ShadowsocksProxy;
import com.ixtetro.core.profile.proxy.Socks5Proxy;
import com.ixtetro.core.profile.proxy.VmessProxy;
import com.ixtetro.core.profile.rule.AppRule;
import com.ixtetro.core.profile.rule.DomainRule;
import com.ixtetro.core.profile.rule.FinalRule;
import com.ixtetro.core.profile.rule.GeoIpRule;
import com.ixtetro.core.profile.rule.IpCidrRule;
import com.ixtetro.core.profile.rule.Rule;

import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Reads a profile's text into a {@link Profile}. The format, by sections:
 * <pre>
 * #!MANAGED-CONFIG http://host/profile.conf interval=86400 strict=true   (optional first line)
 * [General]
 * dns-server = system, 8.8.8.8, 10.0.0.1:5353
 * [Proxy]
 * name = direct | reject
 * name = http|https|socks5|socks5-tls, server, port[, username, password]
 * name = ss, server, port, encrypt-method=..., password=...[, obfs=http|tls, obfs-host=..., udp-relay=true]
 * name = vmess, server, port, username=uuid[, ws=true, ws-path=/p, tls=true, sni=...]
 * [Proxy Group]
 * name = select|url-test|fallback, member, member...[, url=..., interval=...]
 * [Rule]
 * DOMAIN|DOMAIN-SUFFIX|DOMAIN-KEYWORD|IP-CIDR|IP-CIDR6|GEOIP|PROCESS-NAME,value,policy[,option]
 * FINAL,policy
 * [Host]
 * pattern = address | host name | server:dns-server
 * </pre>
 * Policies and group members are proxy or group names, DIRECT or REJECT. Lines starting with #, ;
 * or // are comments; other sections are skipped. The first error refuses the whole text.
 */
final class ProfileParser {
    /**
     * Compared after upper-casing, so a proxy or group named direct or Global is refused too.
     */
    private static final Set<String> RESERVED = new HashSet<>(Arrays.asList("DIRECT", "REJECT", "GLOBAL"));

    private final Profile profile;
    /**
     * Case-sensitive and shared by proxies and groups, so a proxy and a group can never have the
     * same name.
     */
    private final Set<String> names = new HashSet<>();
    /** Policy and member names to check once everything is read: name to its line. */
    private final List<Object[]> references = new ArrayList<>();
    /**
     * The 1-based line being read, used by error; finish resets it to a reference's own line
     * before reporting it.
     */
    private int lineNo;

    ProfileParser(Profile profile) {
        this.profile = profile;
    }

    void parse(String text) throws ParseException {
        // Any of the three line endings splits a line, and the -1 limit keeps trailing empty
        // strings, so index i is always line i + 1.
        String[] lines = text.split("\r\n|\r|\n", -1);
        String section = null;
        for (int i = 0; i < lines.length; i++) {
            lineNo = i + 1;
            String line = lines[i].trim();
            // Only the very first line, after trimming, counts as managed; anywhere else it is
            // just a # comment.
            if (i == 0 && line.startsWith("#!MANAGED-CONFIG")) {
                parseManaged(line);
                continue;
            }
            if (line.isEmpty() || line.startsWith("#") || line.startsWith(";") || line.startsWith("//")) {
                continue;
            }
            if (line.startsWith("[")) {
                // [] is refused as too short; the name is trimmed and lower-cased, so [ Proxy
                // Group ] selects the proxy group section.
                if (!line.endsWith("]") || line.length() < 3) {
                    throw error("malformed section header");
                }
                section = line.substring(1, line.length() - 1).trim().toLowerCase(Locale.ROOT);
                continue;
            }
            if (section == null) {
                throw error("line outside any section");
            }
            switch (section) {
                case "general":
                    parseGeneral(line);
                    break;
                case "proxy":
                    parseProxy(line);
                    break;
                case "proxy group":
                    parseGroup(line);
                    break;
                case "rule":
                    parseRule(line);
                    break;
                case "host":
                    parseHost(line);
                    break;
                // Lines of unknown sections are skipped without any check.
                default:
                    break;
            }
        }
        // Reference checks and defaults run only after every line, so a rule may name a group
        // defined further down.
        finish();
    }

    private void parseManaged(String line) throws ParseException {
        String[] tokens = line.split("\\s+");
        if (tokens.length < 2 || !tokens[1].contains("://")) {
            throw error("managed config without URL");
        }
        // Defaults are a day in seconds and not strict; unknown tokens and keys without a value
        // are ignored.
        long interval = 86400;
        boolean strict = false;
        for (int i = 2; i < tokens.length; i++) {
            String[] kv = tokens[i].split("=", 2);
            if (kv[0].equals("interval") && kv.length == 2) {
                interval = number(kv[1], "interval");
            } else if (kv[0].equals("strict") && kv.length == 2) {
                strict = bool(kv[1]);
            }
        }
        profile.updateInfo = new Profile.UpdateInfo(tokens[1], interval, strict);
    }

    private void parseGeneral(String line) throws ParseException {
        String[] kv = keyValue(line);
        // Only dns-server is read; other keys are accepted and ignored.
        if (!kv[0].equals("dns-server")) {
            return;
        }
        for (String server : list(kv[1])) {
            // Matches system in any case and stores it lower-case.
            if (server.equalsIgnoreCase("system")) {
                profile.dnsServers.add("system");
                continue;
            }
            int colon = server.lastIndexOf(':');
            String ip = colon < 0 ? server : server.substring(0, colon);
            int address = ipv4(ip, "DNS server");
            if (colon >= 0) {
                profile.dnsPorts.map.put(address, port(server.substring(colon + 1)));
            }
            profile.dnsServers.add(ip);
        }
    }

    private void parseProxy(String line) throws ParseException {
        String[] kv = keyValue(line);
        // The key is the proxy name, refused if reserved or already used by a proxy or group.
        String name = newName(kv[0]);
        List<String> args = new ArrayList<>();
        Map<String, String> options = new HashMap<>();
        split(kv[1], args, options);
        String type = args.isEmpty() ? "" : args.get(0).toLowerCase(Locale.ROOT);
        // direct and reject need nothing more; any items after the type are ignored.
        if (type.equals("direct") || type.equals("reject")) {
            profile.proxies.add(type.equals("direct") ? new DirectProxy(name) : new RejectProxy(name));
            return;
        }
        if (args.size() < 3 || args.get(1).isEmpty()) {
            throw error("proxy '" + name + "' needs a type, a server and a port");
        }
        String server = args.get(1);
        int port = port(args.get(2));
        String user = args.size() > 3 ? args.get(3) : options.get("username");
        String password = args.size() > 4 ? args.get(4) : options.get("password");
        Proxy proxy;
        switch (type) {
            case "http":
            case "https":
                proxy = new HttpProxy(name, server, port, user, password, type.equals("https"));
                break;
            case "socks5":
            case "socks5-tls":
                proxy = new Socks5Proxy(name, server, port, user, password, type.equals("socks5-tls"));
                break;
            case "ss":
                String obfs = options.get("obfs");
                if (obfs != null && !obfs.equals("http") && !obfs.equals("tls")) {
                    throw error("unknown obfs '" + obfs + "'");
                }
                // A Shadowsocks password comes only from the password option, never positionally,
                // and both it and encrypt-method must be non-empty.
                proxy = new ShadowsocksProxy(name, server, port, required(options, "encrypt-method"),
                        required(options, "password"), obfs, options.get("obfs-host"), bool(options.get("udp-relay")));
                break;
            case "vmess":
                proxy = new VmessProxy(name, server, port, required(options, "username"), bool(options.get("ws")),
                        options.get("ws-path"), bool(options.get("tls")), options.get("sni"));
                break;
            default:
                throw error("unknown proxy type '" + args.get(0) + "'");
        }
        profile.proxies.add(proxy);
    }

    private void parseGroup(String line) throws ParseException {
        String[] kv = keyValue(line);
        String name = newName(kv[0]);
        List<String> args = new ArrayList<>();
        Map<String, String> options = new HashMap<>();
        split(kv[1], args, options);
        // The first positional item is the type and the rest, in order, are members; options such
        // as url never become members.
        String type = args.isEmpty() ? "" : args.remove(0).toLowerCase(Locale.ROOT);
        if (args.isEmpty()) {
            throw error("proxy group '" + name + "' has no members");
        }
        for (String member : args) {
            // Each member is checked later against all names, so a group may list proxies or
            // groups defined after it.
            references.add(new Object[] {member, lineNo});
        }
        String[] members = args.toArray(new String[0]);
        switch (type) {
            case "select":
                profile.proxyGroups.add(new ProxyGroup.Selector(name, members));
                break;
            case "url-test":
            case "fallback":
                // url-test and fallback share one class, told apart by the type string passed in.
                profile.proxyGroups.add(new ProxyGroup.UrlTest(name, members, type, options.get("url")));
                break;
            default:
                throw error("unknown proxy group type '" + type + "'");
        }
    }

    private void parseRule(String line) throws ParseException {
        // Rules are plain comma lists, not name = value; items are trimmed and the type
        // upper-cased, so domain-suffix is accepted too.
        String[] parts = line.split(",");
        for (int i = 0; i < parts.length; i++) {
            parts[i] = parts[i].trim();
        }
        String type = parts[0].toUpperCase(Locale.ROOT);
        if (type.equals("FINAL")) {
            // FINAL needs only a policy; items after it are ignored.
            if (parts.length < 2 || parts[1].isEmpty()) {
                throw error("FINAL needs a policy");
            }
            addRule(new FinalRule(parts[1]));
            return;
        }
        // Items after the policy are accepted and not read.
        if (parts.length < 3 || parts[1].isEmpty() || parts[2].isEmpty()) {
            throw error("rule needs a type, a value and a policy");
        }
        String value = parts[1];
        String policy = parts[2];
        switch (type) {
            case "DOMAIN":
            case "DOMAIN-SUFFIX":
            case "DOMAIN-KEYWORD":
                addRule(new DomainRule(type, value, policy));
                break;
            case "IP-CIDR":
                int slash = value.indexOf('/');
                int prefix = slash < 0 ? -1 : (int) number(value.substring(slash + 1), "prefix length");
                if (prefix < 0 || prefix > 32) {
                    throw error("invalid IP-CIDR '" + value + "'");
                }
                addRule(new IpCidrRule(value, ipv4(value.substring(0, slash), "IP-CIDR"), prefix, policy));
                break;
            case "IP-CIDR6":
                // the tunnel carries IPv4 only: such a rule never matches
                references.add(new Object[] {policy, lineNo});
                break;
            case "GEOIP":
                // Exactly two ASCII letters, stored upper-case.
                if (!value.matches("[A-Za-z]{2}")) {
                    throw error("invalid country code '" + value + "'");
                }
                addRule(new GeoIpRule(value.toUpperCase(Locale.ROOT), policy));
                break;
            case "PROCESS-NAME":
                addRule(new AppRule(value, policy));
                break;
            default:
                throw error("unknown rule type '" + parts[0] + "'");
        }
    }

    private void addRule(Rule rule) {
        profile.rules.add(rule);
        // The policy is tied to the current line so an unknown one is reported where it was
        // written.
        references.add(new Object[] {rule.policy, lineNo});
    }

    private void parseHost(String line) throws ParseException {
        String[] kv = keyValue(line);
        // server:system is kept as is and any other server must be an IPv4 address, checked and
        // stored as text; values without the prefix are stored unchecked as an address or host
        // name.
        if (kv[1].startsWith("server:")) {
            String server = kv[1].substring("server:".length()).trim();
            if (!server.equals("system")) {
                ipv4(server, "DNS server");
            }
            profile.hostRules.add(new HostServerRule(kv[0], server));
        } else {
            profile.hostRules.add(new HostAddressRule(kv[0], kv[1]));
        }
    }

    private void finish() throws ParseException {
        // DIRECT and REJECT match in any case, other names only exactly; GLOBAL can never be in
        // names, so as a policy it is refused.
        for (Object[] reference : references) {
            String name = (String) reference[0];
            String upper = name.toUpperCase(Locale.ROOT);
            if (!upper.equals("DIRECT") && !upper.equals("REJECT") && !names.contains(name)) {
                lineNo = (Integer) reference[1];
                throw error("unknown policy '" + name + "'");
            }
        }
        List<String> all = new ArrayList<>();
        for (Proxy proxy : profile.proxies) {
            all.add(proxy.name);
        }
        for (ProxyGroup group : profile.proxyGroups) {
            all.add(group.name);
        }
        // GLOBAL lists every proxy, then every group, in the order they were read.
        profile.globalGroup = new ProxyGroup.Selector("GLOBAL", all.toArray(new String[0]));
        // With no dns-server line, system is used, and system adds both placeholders to the extra
        // list.
        if (profile.dnsServers.isEmpty()) {
            profile.dnsServers.add("system");
        }
        if (profile.dnsServers.contains("system")) {
            Collections.addAll(profile.extraDnsServers, Profile.SYSTEM_DNS_PLACEHOLDERS);
        }
        // Each FINAL overwrites the value before it, so with two FINAL rules the later one's
        // policy wins.
        profile.defaultProxy = "DIRECT";
        for (Rule rule : profile.rules) {
            if (rule instanceof FinalRule) {
                profile.defaultProxy = rule.policy;
            }
        }
    }

    private String newName(String name) throws ParseException {
        // Reserved names are checked in any case but duplicates exactly, so Proxy and proxy may
        // both exist.
        if (RESERVED.contains(name.toUpperCase(Locale.ROOT))) {
            throw error("'" + name + "' is a reserved name");
        }
        if (!names.add(name)) {
            throw error("duplicate name '" + name + "'");
        }
        return name;
    }

    private String[] keyValue(String line) throws ParseException {
        // Splits at the first =, so values may contain more; no =, a leading =, or an empty side
        // after trimming is refused.
        int eq = line.indexOf('=');
        if (eq <= 0 || line.substring(0, eq).trim().isEmpty() || line.substring(eq + 1).trim().isEmpty()) {
            throw error("expected 'name = value'");
        }
        return new String[] {line.substring(0, eq).trim(), line.substring(eq + 1).trim()};
    }

    private static List<String> list(String value) {
        List<String> items = new ArrayList<>();
        // Empty items are dropped: "a,,b," gives a and b.
        for (String item : value.split(",")) {
            if (!item.trim().isEmpty()) {
                items.add(item.trim());
            }
        }
        return items;
    }

    /** Positional arguments in order, key=value options by lower-case key. */
    private static void split(String value, List<String> args, Map<String, String> options) {
        for (String item : list(value)) {
            int eq = item.indexOf('=');
            // An = at position 0 leaves the item positional; a later option overwrites an earlier
            // one with the same key.
            if (eq > 0) {
                options.put(item.substring(0, eq).trim().toLowerCase(Locale.ROOT), item.substring(eq + 1).trim());
            } else {
                args.add(item);
            }
        }
    }

    private String required(Map<String, String> options, String key) throws ParseException {
        String value = options.get(key);
        if (value == null || value.isEmpty()) {
            throw error("missing " + key);
        }
        return value;
    }

    private int port(String text) throws ParseException {
        // Parsed as a long so a huge number reaches the range check and gets the port message; 0
        // and 65536 are refused.
        long port = number(text, "port");
        if (port < 1 || port > 65535) {
            throw error("invalid port '" + text + "'");
        }
        return (int) port;
    }

    private long number(String text, String what) throws ParseException {
        try {
            // Surrounding spaces are trimmed and a leading sign is accepted by parseLong.
            return Long.parseLong(text.trim());
        } catch (NumberFormatException e) {
            throw error("invalid " + what + " '" + text + "'");
        }
    }

    private int ipv4(String text, String what) throws ParseException {
        try {
            // IpUtils.ipToInt reports bad text with an IOException, turned here into a parse error
            // carrying the caller's label.
            return IpUtils.ipToInt(text.trim());
        } catch (IOException e) {
            throw error("invalid " + what + " address '" + text + "'");
        }
    }

    private static boolean bool(String value) {
        // Only "true" in any case or "1" count; null and anything else are false.
        return value != null && (value.equalsIgnoreCase("true") || value.equals("1"));
    }

    /**
     * Returned rather than thrown, so callers write throw error(...) and the compiler sees the
     * branch end; lineNo is read when it is built.
     */
    private ParseException error(String reason) {
        return new ParseException("line " + lineNo + ": " + reason, lineNo);
    }
}
