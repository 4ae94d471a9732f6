package stubs.http;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Stand-in for the remote HTTP services the app calls (design.md §4): one small server on 127.0.0.1,
 * on a free port, that computes each answer from the request. The app reads its base URLs from
 * settings; runs and tests point those settings at {@link #baseUrl()}. Each service is one context below.
 */
public final class HttpStandIn {
    private final HttpServer server;
    private final Path profilesDir;

    private HttpStandIn(HttpServer server, Path profilesDir) {
        this.server = server;
        this.profilesDir = profilesDir;
    }

    /** Starts the stand-in on 127.0.0.1 and a free port. */
    public static HttpStandIn start() throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/ip-info", NetworkInfo::ipInfo);
        server.createContext("/dns/", NetworkInfo::dns);
        server.createContext("/projects/", PeopleService::members);
        server.createContext("/sponsors", PeopleService::sponsors);
        Path profilesDir = Files.createTempDirectory("standin-profiles");
        server.createContext("/profiles/", new ProfileFiles(profilesDir)::handle);
        HttpStandIn standIn = new HttpStandIn(server, profilesDir);
        server.start();
        return standIn;
    }

    /** "http://127.0.0.1:PORT/" */
    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    /** The folder whose files /profiles/NAME serves. */
    public Path profilesDir() {
        return profilesDir;
    }

    public void stop() {
        server.stop(0);
    }

    /** Sends {@code body} with the given status and content type. */
    static void send(HttpExchange exchange, int status, String contentType, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
