// Stand-in for the clock, a device: in setup mode it listens on UDP for the EspTouch stand-in's
// SSID, BSSID and password, answers with its station MAC and IP, and then comes online in the
// cloud stand-in with both its MACs. It takes the display settings the cloud passes on and can
// report help telemetry.
package standin;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.json.JSONObject;

public class Clock {
    /** Access-point MAC (the clock's setup network) and station MAC, 12 hex digits each. */
    public final String apMac;
    public final String stationMac;
    public volatile String ssid;
    public volatile String password;
    public volatile JSONObject display;

    private final Cloud cloud;
    private final DatagramSocket socket;

    private Clock(Cloud cloud, String apMac, String stationMac) throws SocketException {
        this.cloud = cloud;
        this.apMac = apMac;
        this.stationMac = stationMac;
        socket = new DatagramSocket(0, InetAddress.getLoopbackAddress());
        Thread listener = new Thread(this::listen, "clock " + stationMac);
        listener.setDaemon(true);
        listener.start();
    }

    /** Starts a clock in setup mode on a free UDP port on loopback. */
    public static Clock start(Cloud cloud, String apMac, String stationMac) throws SocketException {
        return new Clock(cloud, apMac.toUpperCase(), stationMac.toUpperCase());
    }

    public int port() {
        return socket.getLocalPort();
    }

    public void stop() {
        socket.close();
    }

    /** The clock's help button: telemetry "bt" = 1. */
    public void reportHelp() {
        cloud.telemetry(stationMac, "bt", 1);
    }

    private void listen() {
        byte[] buffer = new byte[512];
        while (!socket.isClosed()) {
            try {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                socket.receive(packet);
                byte[][] fields = fields(Arrays.copyOf(packet.getData(), packet.getLength()));
                if (fields == null) {
                    continue;
                }
                ssid = new String(fields[0], StandardCharsets.UTF_8);
                password = new String(fields[2], StandardCharsets.UTF_8);
                byte[] answer = new byte[10];
                for (int i = 0; i < 6; i++) {
                    answer[i] = (byte) Integer.parseInt(stationMac.substring(2 * i, 2 * i + 2), 16);
                }
                System.arraycopy(InetAddress.getLoopbackAddress().getAddress(), 0, answer, 6, 4);
                socket.send(new DatagramPacket(answer, answer.length, packet.getSocketAddress()));
                cloud.online(this);
            } catch (IOException e) {
                // closed
            }
        }
    }

    /** Splits [length][bytes] x 3 (ssid, bssid, password), or null when malformed. */
    private static byte[][] fields(byte[] data) {
        byte[][] fields = new byte[3][];
        int at = 0;
        for (int i = 0; i < 3; i++) {
            if (at >= data.length) {
                return null;
            }
            int length = data[at++] & 0xFF;
            if (at + length > data.length) {
                return null;
            }
            fields[i] = Arrays.copyOfRange(data, at, at + length);
            at += length;
        }
        return fields;
    }
}
