package stubs.http;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.net.InetAddress;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the remote IP-info and DNS-server-info services of the status cards. Each answer
 * is worked out from the asking connection: its address is the public address, and the resolver
 * seen for a DNS token, since here no lookup leaves this machine.
 * <ul>
 * <li>GET /ip-info: {"ip", "country", "isp"} of the caller.</li>
 * <li>GET /dns/token: a new token (plain text), noted with the caller's address.</li>
 * <li>GET /dns/info?token=T: {"ip", "geo"} of the resolver noted for T; 404 for an unknown token.</li>
 * </ul>
 */
final class NetworkInfo {
    private static final Map<String, InetAddress> resolvers = new ConcurrentHashMap<>();

    private NetworkInfo() {
    }

    static void ipInfo(HttpExchange exchange) throws IOException {
        InetAddress address = exchange.getRemoteAddress().getAddress();
        String[] place = describe(address);
        HttpStandIn.send(exchange, 200, "application/json", "{\"ip\":\"" + address.getHostAddress()
                + "\",\"country\":\"" + place[0] + "\",\"isp\":\"" + place[1] + "\"}");
    }

    static void dns(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        if (path.equals("/dns/token")) {
            String token = UUID.randomUUID().toString().replace("-", "");
            resolvers.put(token, exchange.getRemoteAddress().getAddress());
            HttpStandIn.send(exchange, 200, "text/plain", token);
            return;
        }
        String query = exchange.getRequestURI().getQuery();
        InetAddress resolver = path.equals("/dns/info") && query != null && query.startsWith("token=")
                ? resolvers.get(query.substring("token=".length())) : null;
        if (resolver == null) {
            HttpStandIn.send(exchange, 404, "text/plain", "unknown token");
            return;
        }
        String[] place = describe(resolver);
        HttpStandIn.send(exchange, 200, "application/json", "{\"ip\":\"" + resolver.getHostAddress()
                + "\",\"geo\":\"" + place[0] + " - " + place[1] + "\"}");
    }

    /** Country and network of an address, by its kind. */
    private static String[] describe(InetAddress address) {
        if (address.isLoopbackAddress()) {
            return new String[]{"This device", "Loopback"};
        }
        if (address.isSiteLocalAddress() || address.isLinkLocalAddress()) {
            return new String[]{"Local network", "Private network"};
        }
        return new String[]{"Internet", "Public network"};
    }
}
