package stubs.http;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Stand-in for the web servers profiles are downloaded from: GET /profiles/NAME answers the file
 * NAME of a folder (HttpStandIn.profilesDir()), 404 when there is none. A "delay=MS" query makes it
 * answer that much later, as a slow server does.
 */
final class ProfileFiles {
    private final Path dir;

    ProfileFiles(Path dir) {
        this.dir = dir;
    }

    void handle(HttpExchange exchange) throws IOException {
        String query = exchange.getRequestURI().getQuery();
        if (query != null && query.startsWith("delay=")) {
            try {
                Thread.sleep(Long.parseLong(query.substring("delay=".length())));
            } catch (InterruptedException | NumberFormatException e) {
                HttpStandIn.send(exchange, 400, "text/plain", "bad delay");
                return;
            }
        }
        String name = exchange.getRequestURI().getPath().substring("/profiles/".length());
        Path file = dir.resolve(name).normalize();
        if (name.isEmpty() || !file.startsWith(dir) || !Files.isRegularFile(file)) {
            HttpStandIn.send(exchange, 404, "text/plain", "no such profile: " + name);
            return;
        }
        HttpStandIn.send(exchange, 200, "text/plain; charset=utf-8",
                new String(Files.readAllBytes(file), StandardCharsets.UTF_8));
    }
}
