/*
 * Runs a small HTTP/1.0 server for the profile editor on its own thread. The constructor binds a
 * listening socket on a free port, so `port` is known before `start()`. `run` then serves one
 * connection at a time until another thread calls `Server.close`. Each connection carries exactly
 * one request: `handle` reads the request line, the headers and the body, then routes by method
 * and path. Every answer goes out through `respond`. The profile fields are fixed at construction,
 * and only `externalEditing` may change while the server runs.
 */
package app.core;

import com.ixtetro.core.event.ProxyStateListener;
import com.ixtetro.core.manager.ProfileManager;
import com.ixtetro.core.profile.Profile;
import com.ixtetro.log.AppHolder;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.util.Locale;

/**
 * The profile editor's local HTTP server. "/" serves the editor page (assets/editor/index.html),
 * "GET /profile" the edited profile as JSON (name, content, valid, id: 0 new, 1 existing), and
 * "POST /profile" (JSON name, content) parses and stores it through ProfileManager. Only this
 * device may connect, unless {@link #externalEditing} lets the Wi-Fi network in.
 */
public class ProxyThread extends Thread {
    private static final String TAG = "ProxyThread";

    /**
     * Null when binding failed; `port` is then 0, and `run` returns at once without calling
     * `onReady`.
     */
    public final Server server;
    public final int port;
    /**
     * Volatile because another thread may toggle it; the accept loop reads it anew for each
     * connection, so a change applies from the next client on.
     */
    public volatile boolean externalEditing;

    private final String content;
    /**
     * With `valid` and `id`, this decides in `save` whether the posted name is used or the
     * existing one is kept.
     */
    private final String name;
    private final boolean valid;
    private final int id;
    private final Runnable onReady;

    public ProxyThread(String content, String name, boolean valid, int id, Runnable onReady) {
        super("ProxyThread");
        this.content = content;
        this.name = name;
        this.valid = valid;
        this.id = id;
        this.onReady = onReady;
        Server bound = null;
        try {
            // Port 0 lets the system pick any free port; the chosen one is read back below.
            bound = new Server(new ServerSocket(0));
        } catch (IOException e) {
            AppHolder.error(TAG, "cannot listen: " + e.getMessage());
        }
        this.server = bound;
        this.port = bound == null ? 0 : bound.socket.getLocalPort();
    }

    /** The listening socket; closing it ends the thread. */
    public static class Server {
        final ServerSocket socket;

        Server(ServerSocket socket) {
            this.socket = socket;
        }

        public void close() {
            try {
                socket.close();
            } catch (IOException e) {
                AppHolder.error(TAG, "close: " + e.getMessage());
            }
        }
    }

    @Override
    public void run() {
        if (server == null) {
            return;
        }
        // Called on this thread, only after a successful bind and before the first accept.
        onReady.run();
        // Ends once `Server.close` closes the socket from another thread; the blocked accept then
        // throws, and the catch below stays silent.
        while (!server.socket.isClosed()) {
            // Closing the client after one answer matches the `Connection: close` header; a slow
            // client holds up every later one.
            try (Socket client = server.socket.accept()) {
                if (client.getInetAddress().isLoopbackAddress() || externalEditing) {
                    handle(client.getInputStream(), client.getOutputStream());
                } else {
                    respond(client.getOutputStream(), 403, "text/plain", "External editing is off");
                }
            } catch (IOException e) {
                // An accept that fails because the socket was just closed is the normal way to
                // stop, so only errors on an open socket are logged.
                if (!server.socket.isClosed()) {
                    AppHolder.error(TAG, "request: " + e.getMessage());
                }
            }
        }
    }

    private void handle(InputStream in, OutputStream out) throws IOException {
        // For example, "GET /profile?t=1 HTTP/1.1" splits into method, target and version. An
        // empty line gives one empty part, which ends as a 404.
        String[] request = readLine(in).split(" ");
        int length = 0;
        // `readLine` returns "" both for the blank line and at end of stream, so either one ends
        // the header loop.
        for (String header = readLine(in); !header.isEmpty(); header = readLine(in)) {
            if (header.toLowerCase(Locale.ROOT).startsWith("content-length:")) {
                // 15 is the length of "content-length:", so "Content-Length: 42" gives 42. When
                // the header repeats, the last one wins.
                length = Integer.parseInt(header.substring(15).trim());
            }
        }
        byte[] body = new byte[length];
        // Reads until `length` bytes have arrived. If the stream ends early, the rest of the array
        // stays zero bytes.
        for (int n = 0; n < length; ) {
            int read = in.read(body, n, length - n);
            if (read < 0) {
                break;
            }
            n += read;
        }
        String method = request[0];
        // The query is dropped ("/profile?t=1" becomes "/profile"), and a request line without a
        // target counts as "/".
        String path = request.length > 1 ? request[1].split("\\?")[0] : "/";
        if (method.equals("GET") && path.equals("/")) {
            try (InputStream page = AppHolder.getContext().getAssets().open("editor/index.html")) {
                respond(out, 200, "text/html; charset=utf-8", new String(readAll(page), StandardCharsets.UTF_8));
            }
        } else if (method.equals("GET") && path.equals("/profile")) {
            try {
                // Null name or content is sent as an empty string, so the page always gets both
                // keys.
                respond(out, 200, "application/json", new JSONObject().put("name", name == null ? "" : name)
                        .put("content", content == null ? "" : content).put("valid", valid).put("id", id).toString());
            } catch (JSONException e) {
                respond(out, 500, "text/plain", e.getMessage());
            }
        } else if (method.equals("POST") && path.equals("/profile")) {
            save(out, new String(body, StandardCharsets.UTF_8));
        } else {
            respond(out, 404, "text/plain", "Not found");
        }
    }

    /** Stores the posted profile; an existing one keeps its name. Answers 400 with the reason when it can't. */
    private void save(OutputStream out, String body) throws IOException {
        try {
            JSONObject json = new JSONObject(body);
            // Only an existing valid profile (id 1) keeps its stored name. Otherwise the posted
            // name is trimmed, and a missing one becomes "".
            String newName = id == 1 && valid ? name : json.optString("name").trim();
            Profile profile = new Profile(newName, json.optString("content"));
            if (!profile.isValid()) {
                respond(out, 400, "text/plain", "Invalid profile name");
            } else if (ProfileManager.getInstance().saveProfile(profile)) {
                // Listeners hear of the profile only after `saveProfile` reports success.
                ProxyStateListener.notifyProfileUpdated(profile.name);
                respond(out, 200, "text/plain", "Saved");
            } else {
                respond(out, 500, "text/plain", "Cannot store the profile");
            }
        } catch (ParseException | JSONException e) {
            respond(out, 400, "text/plain", e.getMessage());
        }
    }

    private static void respond(OutputStream out, int status, String type, String text) throws IOException {
        byte[] body = text.getBytes(StandardCharsets.UTF_8);
        // The reason phrase is "OK" only for 200; 404 gives "HTTP/1.0 404 Error". `Content-Length`
        // counts UTF-8 bytes, not characters.
        String head = "HTTP/1.0 " + status + (status == 200 ? " OK" : " Error") + "\r\nContent-Type: " + type
                + "\r\nContent-Length: " + body.length + "\r\nCache-Control: no-cache\r\nConnection: close\r\n\r\n";
        out.write(head.getBytes(StandardCharsets.US_ASCII));
        out.write(body);
        out.flush();
    }

    /**
     * Reads bytes up to '\n' and drops every '\r', so both CRLF and LF end a line. Decoding
     * happens only after the whole line is collected, so multi-byte characters aren't split.
     */
    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        for (int c = in.read(); c >= 0 && c != '\n'; c = in.read()) {
            if (c != '\r') {
                line.write(c);
            }
        }
        return line.toString("UTF-8");
    }

    /**
     * Reads until end of stream; the caller closes the stream.
     */
    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n = in.read(buffer); n >= 0; n = in.read(buffer)) {
            bytes.write(buffer, 0, n);
        }
        return bytes.toByteArray();
    }
}
