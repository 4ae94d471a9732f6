package stubs.http;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for a server that hosts managed profiles. GET /profile?proxy=NAME&server=HOST&port=N&interval=S
 * answers a profile, managed from this very URL every S seconds, whose one HTTP proxy NAME at HOST:N
 * takes all traffic; 400 when a parameter is missing.
 */
final class ProfileHost {
    private ProfileHost() {
    }

    static void profile(HttpExchange exchange) throws IOException {
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            String[] kv = pair.split("=", 2);
            query.put(kv[0], kv.length == 2 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8.name()) : "");
        }
        String proxy = query.get("proxy");
        String server = query.get("server");
        String port = query.get("port");
        String interval = query.get("interval");
        if (proxy == null || server == null || port == null || interval == null) {
            HttpStandIn.send(exchange, 400, "text/plain", "proxy, server, port and interval are needed");
            return;
        }
        String self = "http://" + exchange.getRequestHeaders().getFirst("Host") + exchange.getRequestURI();
        HttpStandIn.send(exchange, 200, "text/plain", "#!MANAGED-CONFIG " + self + " interval=" + interval + "\n"
                + "[Proxy]\n" + proxy + " = http, " + server + ", " + port + "\n"
                + "[Rule]\nFINAL," + proxy + "\n");
    }
}
