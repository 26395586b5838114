// Stand-in for the EspTouch client (not served here): BSSID text to bytes.
package com.espressif.iot.esptouch.util;

public final class TouchNetUtil {
    /** "1a:fe:34:a1:b2:c3" gives its six bytes. */
    public static byte[] parseBssid2bytes(String bssid) {
        String[] parts = bssid.split(":");
        byte[] bytes = new byte[parts.length];
        for (int i = 0; i < parts.length; i++) {
            bytes[i] = (byte) Integer.parseInt(parts[i], 16);
        }
        return bytes;
    }
}
