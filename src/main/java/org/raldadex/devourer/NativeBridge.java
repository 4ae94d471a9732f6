/*
 * Exposes a native library to Java as static native entry points and two callback interfaces that
 * the native code calls back into. The static initializer loads the library on first use of the
 * class. The long handle returned by prepare is the value the run, stop, release and client
 * methods take.
 */
package org.raldadex.devourer;

final class NativeBridge {
    private NativeBridge() {}

    static {
        // Runs once at class initialization; if loading fails, the class cannot initialize and
        // none of these methods can be called.
        System.loadLibrary("devourer_android");
    }

    public interface LogCallback {
        void onLog(int level, String tag, String message);
    }

    public interface HostCallback {
        void onReady();
        boolean onOpen(long handle, int vendorId, int productId, String serial,
                int busNumber, String devicePath, int bulkOutEndpoint);
        void onClose(long handle);
    }

    public static native String version();
    public static native long prepare();
    public static native void release(long handle);
    public static native void requestStop(long handle);
    public static native boolean isRunning();
    public static native int run(int listenPort, String[] keyPaths, byte[] vtxConfig,
            LogCallback logCallback, HostCallback hostCallback, long handle);
    public static native int blockClient(long handle, String ipAddress);
    public static native int disconnectClient(long handle, String ipAddress);
    public static native String[][] clients();
}
