/*
 * Serves members of any project whose id is all digits from one fixed table, filtered by role and
 * paged by offset and limit, and serves a fixed sponsor list. Any other members path gets 404.
 * Unlike a real server, every digit id shares the same five members.
 */
package stubs.http;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the two people lists the app fetches: the translation project's members (the
 * translation platform's API v2, GET projects/{numeric id}/members?role=&offset=&limit=, each item
 * wrapped as {"data":{...}}) and the sponsors (GET sponsors, a JSON array of {"name":...}). It answers
 * from its own small tables, filtered and paged by the request.
 */
final class PeopleService {
    /** id, username, full name, role */
    private static final String[][] MEMBERS = {
            {"1", "amelie", "Amélie Laurent", "manager"},
            {"2", "kenji", "Kenji Sato", "translator"},
            {"3", "lucia", "Lucía Gómez", "proofreader"},
            {"4", "olek", "", "translator"},
            {"5", "noor", "Noor Haddad", "translator"},
    };
    private static final String[] SPONSORS = {"Harbor Labs", "Mira Chen", "Northwind Cafe"};

    private PeopleService() {
    }

    static void members(HttpExchange exchange) throws IOException {
        String[] path = exchange.getRequestURI().getPath().split("/");
        // /projects/{id}/members
        if (path.length != 4 || !path[3].equals("members") || !path[2].matches("\\d+")) {
            HttpStandIn.send(exchange, 404, "application/json", "{\"error\":{\"code\":404,\"message\":\"Project Not Found\"}}");
            return;
        }
        Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
        String role = query.getOrDefault("role", "all");
        int offset = Integer.parseInt(query.getOrDefault("offset", "0"));
        int limit = Math.min(500, Integer.parseInt(query.getOrDefault("limit", "25")));
        StringBuilder data = new StringBuilder();
        int matched = 0;
        for (String[] m : MEMBERS) {
            if (!role.equals("all") && !role.equals(m[3])) continue;
            if (matched++ < offset || matched > offset + limit) continue;
            if (data.length() > 0) data.append(',');
            data.append(String.format("{\"data\":{\"id\":%s,\"username\":\"%s\",\"fullName\":\"%s\",\"role\":\"%s\"}}", m[0], m[1], m[2], m[3]));
        }
        HttpStandIn.send(exchange, 200, "application/json",
                "{\"data\":[" + data + "],\"pagination\":{\"offset\":" + offset + ",\"limit\":" + limit + "}}");
    }

    static void sponsors(HttpExchange exchange) throws IOException {
        StringBuilder array = new StringBuilder();
        for (String name : SPONSORS) {
            array.append(array.length() == 0 ? "" : ",").append("{\"name\":\"").append(name).append("\"}");
        }
        HttpStandIn.send(exchange, 200, "application/json", "[" + array + "]");
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> map = new HashMap<>();
        if (raw == null) return map;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) map.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return map;
    }
}
