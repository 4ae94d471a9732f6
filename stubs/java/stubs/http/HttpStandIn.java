package stubs.http;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * Stand-in for the remote HTTP services the app calls: one small server on 127.0.0.1,
 * on a free port, that computes each answer from the request. The app reads its base URLs from
 * settings; runs and tests point those settings at {@link #baseUrl()}. Each service is one context below.
 */
public final class HttpStandIn {
    private final HttpServer server;
    private final Path profilesDir;
    private SSLContext clientSsl;

    private HttpStandIn(HttpServer server) throws IOException {
        this.server = server;
        this.profilesDir = Files.createTempDirectory("standin-profiles");
        server.createContext("/profiles/", new ProfileFiles(profilesDir)::handle);
    }

    private static void addContexts(HttpServer server) {
        server.createContext("/dns-query", new DohStandIn());
        server.createContext("/ip-info", NetworkInfo::ipInfo);
        server.createContext("/dns/", NetworkInfo::dns);
        server.createContext("/projects/", PeopleService::members);
        server.createContext("/sponsors", PeopleService::sponsors);
        server.createContext("/profile", ProfileHost::profile);
    }

    /** Starts the stand-in on 127.0.0.1 and a free port. */
    public static HttpStandIn start() throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        HttpStandIn standIn = new HttpStandIn(server);
        addContexts(server);
        server.start();
        return standIn;
    }

    /**
     * The same stand-in over TLS, for services the app takes only as https:// URLs. Its certificate
     * (for 127.0.0.1) is made here with the JDK's keytool; {@link #clientSslContext()} trusts it.
     */
    public static HttpStandIn startTls() throws IOException, GeneralSecurityException, InterruptedException {
        char[] password = "stand-in".toCharArray();
        File store = File.createTempFile("stand-in", ".p12");
        store.delete();
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                "-alias", "stand-in", "-keyalg", "EC", "-groupname", "secp256r1", "-dname", "CN=127.0.0.1",
                "-ext", "SAN=ip:127.0.0.1", "-validity", "2", "-storetype", "PKCS12",
                "-keystore", store.getPath(), "-storepass", new String(password))
                .redirectErrorStream(true).start();
        keytool.getInputStream().readAllBytes();
        if (keytool.waitFor() != 0) throw new IOException("keytool failed");
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(store)) {
            keys.load(in, password);
        }
        store.delete();
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, password);
        SSLContext serverSsl = SSLContext.getInstance("TLS");
        serverSsl.init(keyManagers.getKeyManagers(), null, null);
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trust.init(keys);
        SSLContext clientSsl = SSLContext.getInstance("TLS");
        clientSsl.init(null, trust.getTrustManagers(), null);

        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(serverSsl));
        HttpStandIn standIn = new HttpStandIn(server);
        standIn.clientSsl = clientSsl;
        addContexts(server);
        server.start();
        return standIn;
    }

    /** For a TLS stand-in: a client context that trusts its certificate (as a device would once it is installed). */
    public SSLContext clientSslContext() {
        return clientSsl;
    }

    /** "http://127.0.0.1:PORT/" ("https://" for a TLS stand-in) */
    public String baseUrl() {
        return (server instanceof HttpsServer ? "https" : "http") + "://127.0.0.1:" + server.getAddress().getPort() + "/";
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
