// Stand-in for the EspTouch client (not served here): one clock's answer to a send.
package com.espressif.iot.esptouch;

public interface IEsptouchResult {
    boolean isSuc();

    /** The answering clock's station MAC, 12 hex digits, or null when none answered. */
    String getBssid();

    boolean isCancelled();
}
