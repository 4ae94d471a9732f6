/*
 * Stands in for LocalSocketImpl under Robolectric by giving each socket a made-up FileDescriptor
 * that maps to a Java NIO unix-domain channel. create() opens nothing. bind() opens a server
 * channel, accept() registers the accepted client under the new impl, and connect() opens a
 * client. The stream getters then wrap the client channel. listen, accept and the stream getters
 * throw IOException "socket not created" until bind or connect has run. close() and Os.shutdown
 * close the channel.
 */
package com.ixtetro;

import android.net.LocalSocketAddress;

import org.robolectric.annotation.ClassName;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowLinux;
import org.robolectric.util.ReflectionHelpers;

import java.io.FileDescriptor;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.StandardProtocolFamily;
import java.net.UnixDomainSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.Channel;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Unix-domain sockets for tests (set for every test in robolectric.properties): Robolectric leaves
 * the system calls of android.net.LocalSocketImpl empty ("socket not created"), so this shadow
 * carries LocalSocket and LocalServerSocket over Java's unix-domain channels, each descriptor
 * standing for one channel. Java passes no descriptors over them: getAncillaryFileDescriptors()
 * gives null.
 */
@Implements(className = "android.net.LocalSocketImpl", isInAndroidSdk = false)
public class LocalSocketShadow {
    /**
     * FileDescriptor does not override equals, so lookup is by identity of the impl's fd object.
     * The map is synchronized because server and client threads use it together.
     */
    private static final Map<FileDescriptor, Channel> channels = Collections.synchronizedMap(new WeakHashMap<>());
    /**
     * Hands each descriptor a distinct int, 100001 first. The int only labels the descriptor; no
     * system descriptor is opened.
     */
    private static final AtomicInteger numbers = new AtomicInteger(100000);
    @RealObject
    private Object impl;

    private static void open(Object impl, Channel channel) {
        FileDescriptor fd = new FileDescriptor();
        ReflectionHelpers.setField(fd, "fd", numbers.incrementAndGet());
        ReflectionHelpers.setField(impl, "fd", fd);
        channels.put(fd, channel);
    }

    private Channel channel() throws IOException {
        // Finds the channel through the fd object that open() stored in the impl.
        Channel channel = channels.get(ReflectionHelpers.<FileDescriptor>getField(impl, "fd"));
        if (channel == null) {
            throw new IOException("socket not created");
        }
        return channel;
    }

    /** The unix address of a path; one longer than the kernel takes (Robolectric's data dirs) is reached through a short link to its directory. */
    private static UnixDomainSocketAddress address(LocalSocketAddress address) throws IOException {
        Path path = Path.of(address.getName());
        // Short paths are used as they are. A 150-character path becomes tmp/sockNNN/name, where
        // sockNNN links to the original directory.
        if (address.getName().length() < 100) {
            return UnixDomainSocketAddress.of(path);
        }
        // Creating and deleting a temp file yields an unused unique name for the link;
        // deleteOnExit removes the link when the JVM ends.
        Path link = Files.createTempFile("sock", "");
        Files.delete(link);
        Files.createSymbolicLink(link, path.getParent()).toFile().deleteOnExit();
        return UnixDomainSocketAddress.of(link.resolve(path.getFileName()));
    }

    @Implementation
    protected void create(int sockType) {
        // the channel is opened by bind() or connect()
    }

    @Implementation
    protected void bind(LocalSocketAddress address) throws IOException {
        ServerSocketChannel server = ServerSocketChannel.open(StandardProtocolFamily.UNIX);
        server.bind(address(address));
        open(impl, server);
    }

    @Implementation
    protected void listen(int backlog) throws IOException {
        // Only checks that bind() ran; the backlog is ignored.
        channel();
    }

    @Implementation
    protected void accept(@ClassName("android.net.LocalSocketImpl") Object accepted) throws IOException {
        // Blocks until a client connects, then registers the new channel under the accepted impl's
        // own fresh descriptor.
        open(accepted, ((ServerSocketChannel) channel()).accept());
    }

    @Implementation
    protected void connect(LocalSocketAddress address, int timeout) throws IOException {
        // The timeout is ignored; connecting blocks like a plain channel open.
        open(impl, SocketChannel.open(address(address)));
    }

    @Implementation
    protected InputStream getInputStream() throws IOException {
        // Only a connected or accepted socket has streams; the cast fails on a server channel.
        SocketChannel channel = (SocketChannel) channel();
        return new InputStream() {
            @Override
            public int read() throws IOException {
                byte[] one = new byte[1];
                // A single byte goes through the bulk read; -1 at end of stream, otherwise the
                // byte as 0 to 255.
                return read(one, 0, 1) < 0 ? -1 : one[0] & 0xff;
            }

            @Override
            public int read(byte[] b, int off, int len) throws IOException {
                // A zero-length read returns 0 without touching the channel; at end of stream the
                // channel gives -1, as InputStream expects.
                return len == 0 ? 0 : channel.read(ByteBuffer.wrap(b, off, len));
            }
        };
    }

    @Implementation
    protected OutputStream getOutputStream() throws IOException {
        SocketChannel channel = (SocketChannel) channel();
        return new OutputStream() {
            @Override
            public void write(int b) throws IOException {
                write(new byte[] {(byte) b}, 0, 1);
            }

            @Override
            public void write(byte[] b, int off, int len) throws IOException {
                ByteBuffer buffer = ByteBuffer.wrap(b, off, len);
                // A channel write can take only part of the buffer, so it loops until every byte
                // is sent.
                while (buffer.hasRemaining()) {
                    channel.write(buffer);
                }
            }
        };
    }

    @Implementation
    protected void close() throws IOException {
        FileDescriptor fd = ReflectionHelpers.getField(impl, "fd");
        // Removing the entry makes a second close() a no-op.
        Channel channel = fd == null ? null : channels.remove(fd);
        if (channel != null) {
            channel.close();
        }
    }

    /** Os.shutdown of such a descriptor closes its channel, which ends a blocked accept(). */
    @Implements(className = "libcore.io.Linux", isInAndroidSdk = false)
    public static class Shutdown extends ShadowLinux {
        @Implementation
        protected void shutdown(FileDescriptor fd, int how) throws IOException {
            // Closes the channel whatever how is, which wakes a thread blocked in accept(). The
            // map entry stays until close() removes it.
            Channel channel = channels.get(fd);
            if (channel != null) {
                channel.close();
            }
        }
    }
}
