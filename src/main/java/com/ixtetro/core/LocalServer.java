package com.ixtetro.core;

import android.net.LocalServerSocket;
import android.net.LocalSocket;
import android.net.LocalSocketAddress;
import android.os.ParcelFileDescriptor;

import com.ixtetro.SurfboardVpnService;
import com.ixtetro.log.AppHolder;

import java.io.File;
import java.io.FileDescriptor;
import java.io.IOException;
import java.io.InputStream;

/**
 * The protect server of ss-local (started with -V in the service's no-backup dir): a unix socket,
 * "protect_path", on which ss-local hands over each socket it opens; the socket is protected from
 * the VPN, so that its traffic goes out directly, and one byte answers: 0 done, 1 failed.
 */
public class LocalServer extends Thread {
    public volatile boolean running = true;
    /** The listening unix socket. */
    public final LocalServerSocket descriptor;
    protected final SurfboardVpnService service;
    private final LocalSocket bound;

    public LocalServer(SurfboardVpnService service) {
        this(service, "protect_path");
    }

    protected LocalServer(SurfboardVpnService service, String socketName) {
        super(socketName);
        this.service = service;
        File path = new File(service.getNoBackupFilesDir(), socketName);
        path.delete();
        bound = new LocalSocket();
        try {
            bound.bind(new LocalSocketAddress(path.getAbsolutePath(), LocalSocketAddress.Namespace.FILESYSTEM));
            descriptor = new LocalServerSocket(bound.getFileDescriptor());
        } catch (IOException e) {
            throw new IllegalStateException("cannot listen on " + path, e);
        }
    }

    @Override
    public void run() {
        while (running) {
            try (LocalSocket client = descriptor.accept()) {
                serve(client);
            } catch (IOException e) {
                if (running) {
                    AppHolder.error(getName(), "accept: " + e);
                    running = false;
                }
            }
        }
        try {
            bound.close();
        } catch (IOException ignored) {
            // closed with the server
        }
    }

    /** Protects every socket the client sends with one request. */
    protected void serve(LocalSocket client) throws IOException {
        InputStream in = client.getInputStream();
        if (in.read() < 0) {
            return;
        }
        FileDescriptor[] fds = client.getAncillaryFileDescriptors();
        boolean ok = fds != null && fds.length > 0;
        if (fds != null) {
            for (FileDescriptor fd : fds) {
                try (ParcelFileDescriptor socket = ParcelFileDescriptor.dup(fd)) {
                    ok &= service.protect(socket.getFd());
                }
            }
        }
        client.getOutputStream().write(ok ? 0 : 1);
    }
}
