package net.jaldanix.Gtracker_Wizard_CClock_US.API;

import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.net.wifi.WifiSsid;
import android.os.Build;

import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Collections;

/**
 * Reads the phone's Wi-Fi connection for the send-Wi-Fi screen: whether it is connected, its SSID,
 * its addresses and its band.
 */
public class NetUtils {

    /**
     * Connected means Wi-Fi is on and the connection info names a network.
     */
    public static boolean isWifiConnected(WifiManager wifiManager) {
        if (wifiManager == null || !wifiManager.isWifiEnabled()) {
            return false;
        }
        WifiInfo info = wifiManager.getConnectionInfo();
        return info != null && info.getNetworkId() != -1;
    }

    /**
     * The SSID without the quotes WifiInfo puts around a UTF-8 name.
     */
    public static String getSsidString(WifiInfo info) {
        String ssid = info.getSSID();
        if (ssid.length() > 1 && ssid.startsWith("\"") && ssid.endsWith("\"")) {
            ssid = ssid.substring(1, ssid.length() - 1);
        }
        return ssid;
    }

    /**
     * WifiInfo's int address holds the first byte of the address in its lowest bits.
     */
    public static InetAddress getAddress(int ipAddress) {
        byte[] address = {(byte) ipAddress, (byte) (ipAddress >> 8), (byte) (ipAddress >> 16), (byte) (ipAddress >> 24)};
        try {
            return InetAddress.getByAddress(address);
        } catch (UnknownHostException e) {
            e.printStackTrace();
            return null;
        }
    }

    public static InetAddress getIPv4Address() {
        return getInterfaceAddress(Inet4Address.class);
    }

    public static InetAddress getIPv6Address() {
        return getInterfaceAddress(Inet6Address.class);
    }

    /**
     * The first address of the given kind on an interface that is up and not the loopback.
     */
    private static InetAddress getInterfaceAddress(Class<? extends InetAddress> kind) {
        try {
            for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (!networkInterface.isUp() || networkInterface.isLoopback()) {
                    continue;
                }
                for (InetAddress address : Collections.list(networkInterface.getInetAddresses())) {
                    if (kind.isInstance(address)) {
                        return address;
                    }
                }
            }
        } catch (SocketException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * The 5 GHz band runs from 4900 to 5900 MHz.
     */
    public static boolean is5G(int frequency) {
        return frequency > 4900 && frequency < 5900;
    }

    /**
     * The SSID's own bytes where the platform gives them (API 33 on), else orElse.
     */
    public static byte[] getRawSsidBytesOrElse(WifiInfo info, byte[] orElse) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            WifiSsid wifiSsid = info.getWifiSsid();
            if (wifiSsid != null && wifiSsid.getBytes().length > 0) {
                return wifiSsid.getBytes();
            }
        }
        return orElse;
    }
}
