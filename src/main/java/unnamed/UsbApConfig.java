/*
 * Holds an access point's settings as an immutable value. The with-methods copy it with new
 * adapter ids or a new lease range, and isValid checks the fields the driver config depends on.
 * toBytes writes the key=value text for the driver, and load and save keep every field except the
 * adapter ids in SharedPreferences. Equality covers all seven fields, so a config read back and
 * one edited to the same values compare equal.
 */
package unnamed;

import android.content.SharedPreferences;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Objects;

/**
 * An access point's settings: SSID, WPA2 passphrase, channel, the range of host numbers its DHCP
 * leases (192.168.42.rangeStart .. rangeEnd), and the adapter (vendor and product id) it is bound to.
 */
public final class UsbApConfig {
    public final String ssid;
    public final String passphrase;
    public final int channel;
    public final int rangeStart;
    public final int rangeEnd;
    /**
     * Zero until withDevice fills it in; load and save never store it.
     */
    public final int vendorId;
    public final int productId;

    public UsbApConfig(String ssid, String passphrase, int channel, int rangeStart, int rangeEnd,
            int vendorId, int productId) {
        this.ssid = ssid;
        this.passphrase = passphrase;
        this.channel = channel;
        this.rangeStart = rangeStart;
        this.rangeEnd = rangeEnd;
        this.vendorId = vendorId;
        this.productId = productId;
    }

    public UsbApConfig withDevice(int newVendorId, int newProductId) {
        return new UsbApConfig(ssid, passphrase, channel, rangeStart, rangeEnd, newVendorId, newProductId);
    }

    public UsbApConfig withRange(int newRangeStart, int newRangeEnd) {
        return new UsbApConfig(ssid, passphrase, channel, newRangeStart, newRangeEnd, vendorId, productId);
    }

    /** An SSID of 1 to 32 bytes on one line, a passphrase of 8 to 63 characters, a Wi-Fi channel. */
    public boolean isValid() {
        // The SSID limit counts UTF-8 bytes, not characters: 16 characters of 'é' make 32 bytes
        // and pass, while 17 make 34 and fail.
        int ssidBytes = ssid.getBytes(StandardCharsets.UTF_8).length;
        // A channel of 0, which the config page produces for unparsable input, fails this check.
        boolean channelOk = (channel >= 1 && channel <= 14) || (channel >= 36 && channel <= 177);
        // A newline in either string would start an extra line in toBytes's key=value output. The
        // passphrase limit counts the String's chars, not bytes.
        return ssidBytes >= 1 && ssidBytes <= 32 && ssid.indexOf('\n') < 0 && passphrase.indexOf('\n') < 0
                && passphrase.length() >= 8 && passphrase.length() <= 63 && channelOk;
    }

    /** The driver's config: key=value lines. */
    public byte[] toBytes(String deviceName) {
        // Each value follows its key unescaped, which is why isValid rejects newlines in the SSID
        // and passphrase; deviceName is not checked here.
        return ("ssid=" + ssid + "\npassphrase=" + passphrase + "\nchannel=" + channel
                + "\nrange_start=" + rangeStart + "\nrange_end=" + rangeEnd + "\nvendor_id=" + vendorId
                + "\nproduct_id=" + productId + "\ndevice=" + deviceName + "\n").getBytes(StandardCharsets.UTF_8);
    }

    /** The saved config; the first time, one with a random passphrase, which is saved. */
    public static UsbApConfig load(SharedPreferences prefs) {
        String passphrase = prefs.getString("usb_ap_passphrase", null);
        // Only the passphrase gets a generated first value; the other keys fall back to their
        // defaults on every load until save writes them.
        if (passphrase == null) {
            StringBuilder random = new StringBuilder();
            SecureRandom source = new SecureRandom();
            for (int i = 0; i < 12; i++) {
                // The alphabet has 31 characters, matching nextInt(31), so each of the 12 picks is
                // one of 31, giving 31^12 possible passphrases.
                random.append("abcdefghjkmnpqrstuvwxyz23456789".charAt(source.nextInt(31)));
            }
            passphrase = random.toString();
            // Written at once, so later loads return the same passphrase even before save is
            // called.
            prefs.edit().putString("usb_ap_passphrase", passphrase).apply();
        }
        // Defaults: SSID Surfboard, channel 6, leases .10 to .250; the adapter ids stay 0 until
        // withDevice sets them.
        return new UsbApConfig(prefs.getString("usb_ap_ssid", "Surfboard"), passphrase,
                prefs.getInt("usb_ap_channel", 6), prefs.getInt("usb_ap_range_start", 10),
                prefs.getInt("usb_ap_range_end", 250), 0, 0);
    }

    /**
     * Stores every field except vendorId and productId; apply writes asynchronously.
     */
    public void save(SharedPreferences prefs) {
        prefs.edit().putString("usb_ap_ssid", ssid).putString("usb_ap_passphrase", passphrase)
                .putInt("usb_ap_channel", channel).putInt("usb_ap_range_start", rangeStart)
                .putInt("usb_ap_range_end", rangeEnd).apply();
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof UsbApConfig)) {
            return false;
        }
        UsbApConfig that = (UsbApConfig) other;
        // Compares all seven fields, the same ones hashCode uses, so equal configs also hash
        // alike.
        return ssid.equals(that.ssid) && passphrase.equals(that.passphrase) && channel == that.channel
                && rangeStart == that.rangeStart && rangeEnd == that.rangeEnd && vendorId == that.vendorId
                && productId == that.productId;
    }

    @Override
    public int hashCode() {
        return Objects.hash(ssid, passphrase, channel, rangeStart, rangeEnd, vendorId, productId);
    }
}
