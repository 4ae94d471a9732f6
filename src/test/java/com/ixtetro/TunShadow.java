package com.ixtetro;

import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowVpnService;

import java.io.IOException;
import java.net.DatagramSocket;
import java.util.ArrayList;
import java.util.List;

/**
 * The tun device for tests (set for every test in robolectric.properties): VpnService.Builder's
 * address checks use an Android-only InetAddress call and establish() needs the system's VPN
 * service, so this shadow records what the builder is given and establishes a pipe.
 */
@Implements(VpnService.Builder.class)
public class TunShadow {
    /** What the last established tunnel was built with: "address a/n", "route r/n", "dns d", "disallow p". */
    public static final List<String> config = new ArrayList<>();
    private final List<String> pending = new ArrayList<>();
    @RealObject
    private VpnService.Builder builder;

    @Implementation
    protected VpnService.Builder addAddress(String address, int prefixLength) {
        pending.add("address " + address + "/" + prefixLength);
        return builder;
    }

    @Implementation
    protected VpnService.Builder addRoute(String address, int prefixLength) {
        pending.add("route " + address + "/" + prefixLength);
        return builder;
    }

    @Implementation
    protected VpnService.Builder addDnsServer(String address) {
        if (!address.matches("\\d+\\.\\d+\\.\\d+\\.\\d+")) {
            throw new IllegalArgumentException("Bad address");
        }
        pending.add("dns " + address);
        return builder;
    }

    @Implementation
    protected VpnService.Builder addDisallowedApplication(String packageName) {
        pending.add("disallow " + packageName);
        return builder;
    }

    @Implementation
    protected ParcelFileDescriptor establish() throws IOException {
        config.clear();
        config.addAll(pending);
        return ParcelFileDescriptor.createPipe()[0];
    }

    /** VpnService.protect of a DatagramSocket, which Robolectric's shadow (it takes Sockets) leaves to an Android-only call. */
    @Implements(VpnService.class)
    public static class Protect extends ShadowVpnService {
        @Implementation
        protected boolean protect(DatagramSocket socket) {
            return true;
        }
    }
}
