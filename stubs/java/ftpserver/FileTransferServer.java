package ftpserver;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Writer;
import java.io.OutputStreamWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import filesystem.FileStorage;

/**
 * Stand-in for the FTP server library that no registry serves: a small FTP server (RFC 959, passive
 * mode) that serves one folder. Each client logs in through the authenticator, then can walk the
 * folders (PWD, CWD, CDUP), list them (LIST, NLST), fetch (RETR, SIZE) and send (STOR) files, and
 * make or remove them (MKD, DELE, RMD).
 */
public class FileTransferServer implements Closeable {
    public final List<FtpListener> listeners = Collections.synchronizedList(new ArrayList<>());
    public ServerSocket serverSocket;
    private final NoOpAuthenticator authenticator;
    private final List<Socket> clients = Collections.synchronizedList(new ArrayList<>());

    public FileTransferServer(NoOpAuthenticator authenticator) {
        this.authenticator = authenticator;
    }

    /** Starts serving on {@code address}:{@code port}; throws a BindException when that can't be had. */
    public void listen(InetAddress address, int port) throws IOException {
        ServerSocket socket = new ServerSocket(port, 50, address);
        serverSocket = socket;
        Thread thread = new Thread(() -> {
            while (!socket.isClosed()) {
                try {
                    Socket client = socket.accept();
                    new Thread(() -> serve(client), "ftp-client").start();
                } catch (IOException e) {
                    return;
                }
            }
        }, "ftp-server");
        thread.setDaemon(true);
        thread.start();
    }

    @Override
    public void close() {
        try {
            if (serverSocket != null) serverSocket.close();
        } catch (IOException ignored) {
        }
        synchronized (clients) {
            for (Socket client : clients) {
                try {
                    client.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    private void serve(Socket client) {
        clients.add(client);
        synchronized (listeners) {
            for (FtpListener l : listeners) l.onConnected(client);
        }
        try (Socket c = client) {
            new Session(c).run();
        } catch (IOException ignored) {
        } finally {
            clients.remove(client);
            synchronized (listeners) {
                for (FtpListener l : listeners) l.onDisconnected(client);
            }
        }
    }

    private final class Session {
        private final Socket control;
        private final Writer out;
        private String user;
        private FileStorage storage;
        private String cwd = "/";
        private ServerSocket passive;

        Session(Socket control) throws IOException {
            this.control = control;
            this.out = new OutputStreamWriter(control.getOutputStream(), StandardCharsets.UTF_8);
        }

        void reply(String line) throws IOException {
            out.write(line + "\r\n");
            out.flush();
        }

        void run() throws IOException {
            BufferedReader in = new BufferedReader(new InputStreamReader(control.getInputStream(), StandardCharsets.UTF_8));
            reply("220 Ready");
            String line;
            while ((line = in.readLine()) != null) {
                int space = line.indexOf(' ');
                String cmd = (space < 0 ? line : line.substring(0, space)).toUpperCase(Locale.ROOT);
                String arg = space < 0 ? "" : line.substring(space + 1);
                if (cmd.equals("QUIT")) {
                    reply("221 Bye");
                    return;
                }
                command(cmd, arg);
            }
        }

        void command(String cmd, String arg) throws IOException {
            switch (cmd) {
                case "USER": user = arg; reply("331 Password required"); return;
                case "PASS":
                    storage = user == null ? null : authenticator.authenticate(user, arg);
                    reply(storage != null ? "230 Logged in" : "530 Login incorrect");
                    return;
                case "SYST": reply("215 UNIX Type: L8"); return;
                case "NOOP": reply("200 OK"); return;
                default:
            }
            if (storage == null) {
                reply("530 Not logged in");
                return;
            }
            File file = arg.isEmpty() ? storage.resolve(cwd, ".") : storage.resolve(cwd, arg);
            switch (cmd) {
                case "PWD": reply("257 \"" + cwd + "\""); break;
                case "CWD": case "CDUP":
                    if (cmd.equals("CDUP")) file = storage.resolve(cwd, "..");
                    if (file != null && file.isDirectory()) {
                        cwd = storage.pathOf(file);
                        reply("250 " + cwd);
                    } else reply("550 No such folder");
                    break;
                case "TYPE": case "MODE": case "STRU": reply("200 OK"); break;
                case "PASV": {
                    openPassive();
                    byte[] a = control.getLocalAddress().getAddress();
                    int p = passive.getLocalPort();
                    reply(String.format(Locale.ROOT, "227 Entering Passive Mode (%d,%d,%d,%d,%d,%d)",
                            a[0] & 255, a[1] & 255, a[2] & 255, a[3] & 255, p >> 8, p & 255));
                    break;
                }
                case "EPSV": openPassive(); reply("229 Entering Extended Passive Mode (|||" + passive.getLocalPort() + "|)"); break;
                case "LIST": case "NLST": {
                    if (file == null || !file.exists()) { reply("550 No such file"); break; }
                    File[] files = file.isDirectory() ? file.listFiles() : new File[]{file};
                    StringBuilder text = new StringBuilder();
                    for (File f : files) {
                        if (cmd.equals("LIST")) {
                            text.append(String.format(Locale.ROOT, "%s 1 ftp ftp %d Jan 1 00:00 ",
                                    f.isDirectory() ? "drwxr-xr-x" : "-rw-r--r--", f.length()));
                        }
                        text.append(f.getName()).append("\r\n");
                    }
                    transfer(new java.io.ByteArrayInputStream(text.toString().getBytes(StandardCharsets.UTF_8)), null);
                    break;
                }
                case "RETR":
                    if (file == null || !file.isFile()) { reply("550 No such file"); break; }
                    try (InputStream data = new FileInputStream(file)) {
                        transfer(data, null);
                    }
                    break;
                case "STOR":
                    if (file == null || file.isDirectory()) { reply("553 Not allowed"); break; }
                    try (OutputStream data = new FileOutputStream(file)) {
                        transfer(null, data);
                    }
                    break;
                case "SIZE": reply(file != null && file.isFile() ? "213 " + file.length() : "550 No such file"); break;
                case "MKD": reply(file != null && file.mkdir() ? "257 \"" + storage.pathOf(file) + "\"" : "550 Not created"); break;
                case "DELE": reply(file != null && file.isFile() && file.delete() ? "250 Deleted" : "550 Not deleted"); break;
                case "RMD": reply(file != null && file.isDirectory() && file.delete() ? "250 Removed" : "550 Not removed"); break;
                default: reply("502 Not implemented");
            }
        }

        void openPassive() throws IOException {
            if (passive != null) passive.close();
            passive = new ServerSocket(0, 1, control.getLocalAddress());
        }

        /** Sends {@code from} to, or receives into {@code to} from, the client's passive data connection. */
        void transfer(InputStream from, OutputStream to) throws IOException {
            if (passive == null) {
                reply("425 Use PASV first");
                return;
            }
            reply("150 Opening data connection");
            try (ServerSocket listening = passive; Socket data = listening.accept()) {
                passive = null;
                if (from != null) copy(from, data.getOutputStream());
                else copy(data.getInputStream(), to);
            }
            reply("226 Transfer complete");
        }

        void copy(InputStream from, OutputStream to) throws IOException {
            byte[] buffer = new byte[8192];
            for (int n; (n = from.read(buffer)) > 0; ) to.write(buffer, 0, n);
            to.flush();
        }
    }
}
