/*
 * Turns one vmess proxy into three JSON pieces of a v2ray config: a loopback SOCKS inbound, a
 * vmess outbound and a routing rule joining them. The pieces find each other by tags built from
 * the proxy name, "in-<name>" and "out-<name>". localPort stays zero until buildInbound has run.
 */
package com.ixtetro.core.profile.proxy;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * "vmess": reached through the local v2ray process, which gets one inbound (a local SOCKS port,
 * {@link #localPort}), one outbound and one routing rule joining them per proxy.
 */
public class VmessProxy extends Proxy {
    public final String uuid;
    public final boolean ws;
    public final String wsPath;
    public final boolean tls;
    public final String sni;
    public int localPort;

    public VmessProxy(String name, String server, int port, String uuid, boolean ws, String wsPath, boolean tls,
            String sni) {
        super(name, server, port);
        this.uuid = uuid;
        this.ws = ws;
        this.wsPath = wsPath;
        this.tls = tls;
        this.sni = sni;
    }

    /**
     * Records the port as localPort, so the port where this proxy is reached is known only after
     * this call. The inbound listens on loopback only, needs no authentication and accepts UDP.
     */
    public JSONObject buildInbound(int port) throws JSONException {
        localPort = port;
        return new JSONObject()
                .put("tag", "in-" + name)
                .put("listen", "127.0.0.1")
                .put("port", port)
                .put("protocol", "socks")
                .put("settings", new JSONObject().put("auth", "noauth").put("udp", true));
    }

    public JSONObject buildOutbound() throws JSONException {
        // alterId 0 and security "auto" are fixed for every proxy; only the id comes from the
        // profile.
        JSONObject user = new JSONObject().put("id", uuid).put("alterId", 0).put("security", "auto");
        JSONObject server = new JSONObject().put("address", this.server).put("port", port)
                .put("users", new JSONArray().put(user));
        JSONObject stream = new JSONObject().put("network", ws ? "ws" : "tcp").put("security", tls ? "tls" : "none");
        if (tls) {
            // Without an sni the TLS server name falls back to the server address, e.g. server
            // "a.net" sends serverName "a.net".
            stream.put("tlsSettings", new JSONObject().put("serverName", sni != null ? sni : this.server));
        }
        if (ws) {
            // A missing wsPath means the root path "/".
            stream.put("wsSettings", new JSONObject().put("path", wsPath != null ? wsPath : "/"));
        }
        return new JSONObject()
                .put("tag", "out-" + name)
                .put("protocol", "vmess")
                .put("settings", new JSONObject().put("vnext", new JSONArray().put(server)))
                .put("streamSettings", stream);
    }

    /**
     * Sends what arrives on this proxy's inbound to its outbound: a proxy named "hk" routes in-hk
     * to out-hk.
     */
    public JSONObject buildRoutingRule() throws JSONException {
        return new JSONObject()
                .put("type", "field")
                .put("inboundTag", new JSONArray().put("in-" + name))
                .put("outboundTag", "out-" + name);
    }
}
