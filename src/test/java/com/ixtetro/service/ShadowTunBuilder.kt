package com.ixtetro.service

import android.net.VpnService
import android.os.Looper
import android.os.ParcelFileDescriptor
import org.junit.Assert.fail
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import java.io.File

/** The VPN tun device under Robolectric: establish() opens [tun], a file the test writes packets to and reads answers from. */
@Implements(VpnService.Builder::class)
class ShadowTunBuilder {
    companion object {
        lateinit var tun: File

        /** Runs the main looper until [check] holds (10 s at most). */
        fun waitFor(what: String, check: () -> Boolean) {
            val end = System.currentTimeMillis() + 10_000
            while (!check()) {
                shadowOf(Looper.getMainLooper()).idle()
                if (System.currentTimeMillis() > end) fail("timed out waiting for $what")
                Thread.sleep(20)
            }
        }
    }

    @RealObject
    lateinit var builder: VpnService.Builder

    // The framework parses these addresses with a libcore call the JVM lacks; the device takes them as given.
    @Implementation
    fun addAddress(address: String, prefixLength: Int): VpnService.Builder = builder

    @Implementation
    fun addRoute(address: String, prefixLength: Int): VpnService.Builder = builder

    @Implementation
    fun addDnsServer(address: String): VpnService.Builder = builder

    // Robolectric has no package manager service for the framework's own check of these names.
    @Implementation
    fun addAllowedApplication(packageName: String): VpnService.Builder = builder

    @Implementation
    fun addDisallowedApplication(packageName: String): VpnService.Builder = builder

    @Implementation
    fun establish(): ParcelFileDescriptor = ParcelFileDescriptor.open(tun, ParcelFileDescriptor.MODE_READ_WRITE)
}
