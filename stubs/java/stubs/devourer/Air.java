/*
 * Stands in for the air around the USB Wi-Fi adapter: a station joining the access point that the
 * driver stand-in (stubs/native/devourer_android.c) runs. The stand-in leases it an address of the
 * AP's range and lists it in NativeBridge.clients().
 */
package stubs.devourer;

public final class Air {
    static {
        System.loadLibrary("devourer_android");
    }

    private Air() {
    }

    /** Returns the leased address, or null when no AP runs, the MAC is blocked or the range is used up. */
    public static native String associate(String macAddress, String hostName);
}
