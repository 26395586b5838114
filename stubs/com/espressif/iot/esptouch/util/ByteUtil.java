// Stand-in for the EspTouch client (not served here): string to bytes.
package com.espressif.iot.esptouch.util;

import java.nio.charset.StandardCharsets;

public final class ByteUtil {
    public static byte[] getBytesByString(String string) {
        return string.getBytes(StandardCharsets.UTF_8);
    }
}
