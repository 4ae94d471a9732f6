package stubs.http;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.net.URI;

/**
 * Stand-in for a profile download server: GET /profiles/NAME.conf?interval=SECONDS&strict=BOOL answers
 * a managed profile whose MANAGED-CONFIG line names the requested URL, with one HTTP proxy NAME on this
 * server's address that every connection goes to.
 */
final class ProfileService {
    private ProfileService() {
    }

    static void profile(HttpExchange exchange) throws IOException {
        URI uri = exchange.getRequestURI();
        String file = uri.getPath().substring(uri.getPath().lastIndexOf('/') + 1);
        String name = file.endsWith(".conf") ? file.substring(0, file.length() - 5) : file;
        if (name.isEmpty()) {
            HttpStandIn.send(exchange, 404, "text/plain", "no profile name");
            return;
        }
        String interval = "86400";
        String strict = "false";
        for (String pair : uri.getRawQuery() == null ? new String[0] : uri.getRawQuery().split("&")) {
            String[] kv = pair.split("=", 2);
            if (kv[0].equals("interval") && kv.length == 2) {
                interval = kv[1];
            } else if (kv[0].equals("strict") && kv.length == 2) {
                strict = kv[1];
            }
        }
        String address = exchange.getLocalAddress().getAddress().getHostAddress();
        int port = exchange.getLocalAddress().getPort();
        String url = "http://" + address + ":" + port + uri;
        HttpStandIn.send(exchange, 200, "text/plain", "#!MANAGED-CONFIG " + url + " interval=" + interval
                + " strict=" + strict + "\n[Proxy]\n" + name + " = http, " + address + ", " + port
                + "\n[Rule]\nFINAL," + name + "\n");
    }
}
