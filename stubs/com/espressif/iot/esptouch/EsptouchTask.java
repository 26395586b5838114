// Stand-in for the EspTouch client (not served here). It sends the SSID, BSSID and password over
// UDP to the clocks and collects their answers (station MAC and IP) until the asked count or the
// timeout. Wire format, this stand-in's own: a packet of [ssid length][ssid][bssid length][bssid]
// [password length][password]; an answer of 6 MAC bytes and 4 IPv4 bytes.
package com.espressif.iot.esptouch;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class EsptouchTask implements IEsptouchTask {
    /** Settings: where the clocks listen (a run points this at 127.0.0.1) and how long to wait. */
    public static String targetHost = "255.255.255.255";
    public static int targetPort = 7001;
    public static int timeoutMillis = 10000;

    private static final int RESEND_MILLIS = 500;

    private final byte[] packet;
    private boolean broadcast;
    private volatile boolean interrupted;
    private volatile DatagramSocket socket;

    public EsptouchTask(byte[] apSsid, byte[] apBssid, byte[] apPassword, Context context) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] field : new byte[][]{apSsid, apBssid, apPassword == null ? new byte[0] : apPassword}) {
            out.write(field.length);
            out.write(field, 0, field.length);
        }
        packet = out.toByteArray();
    }

    @Override
    public void setPackageBroadcast(boolean broadcast) {
        this.broadcast = broadcast;
    }

    @Override
    public List<IEsptouchResult> executeForResults(int expectTaskResultCount) {
        Map<String, IEsptouchResult> answers = new LinkedHashMap<>();
        long deadline = System.currentTimeMillis() + timeoutMillis;
        try (DatagramSocket datagramSocket = new DatagramSocket()) {
            socket = datagramSocket;
            datagramSocket.setBroadcast(broadcast);
            datagramSocket.setSoTimeout(RESEND_MILLIS);
            // The stub sends the settings as one plain packet to targetHost and targetPort every
            // 500 ms and accepts any 10-byte reply. The EspTouch library instead encodes them in
            // the lengths of many broadcast or multicast packets, which a device not yet on the
            // network can sniff.
            InetSocketAddress target = new InetSocketAddress(InetAddress.getByName(targetHost), targetPort);
            byte[] buffer = new byte[10];
            while (!interrupted && System.currentTimeMillis() < deadline
                    && (expectTaskResultCount <= 0 || answers.size() < expectTaskResultCount)) {
                datagramSocket.send(new DatagramPacket(packet, packet.length, target));
                try {
                    DatagramPacket answer = new DatagramPacket(buffer, buffer.length);
                    datagramSocket.receive(answer);
                    if (answer.getLength() == 10) {
                        Result result = Result.answer(buffer);
                        answers.put(result.bssid, result);
                    }
                } catch (SocketTimeoutException e) {
                    // no answer in this round: send again
                }
            }
        } catch (IOException e) {
            if (!interrupted) {
                e.printStackTrace();
            }
        }
        List<IEsptouchResult> results = new ArrayList<>(answers.values());
        if (results.isEmpty()) {
            results.add(new Result(null, null, false, interrupted));
        }
        return results;
    }

    @Override
    public void interrupt() {
        interrupted = true;
        DatagramSocket datagramSocket = socket;
        if (datagramSocket != null) {
            datagramSocket.close();
        }
    }

    private static final class Result implements IEsptouchResult {
        final String bssid;
        final InetAddress address;
        final boolean suc;
        final boolean cancelled;

        Result(String bssid, InetAddress address, boolean suc, boolean cancelled) {
            this.bssid = bssid;
            this.address = address;
            this.suc = suc;
            this.cancelled = cancelled;
        }

        static Result answer(byte[] data) throws IOException {
            StringBuilder mac = new StringBuilder();
            for (int i = 0; i < 6; i++) {
                mac.append(String.format("%02x", data[i] & 0xFF));
            }
            byte[] ip = {data[6], data[7], data[8], data[9]};
            return new Result(mac.toString(), InetAddress.getByAddress(ip), true, false);
        }

        @Override
        public boolean isSuc() {
            return suc;
        }

        @Override
        public String getBssid() {
            return bssid;
        }

        @Override
        public boolean isCancelled() {
            return cancelled;
        }

        @Override
        public String toString() {
            return "bssid=" + bssid + ", address=" + (address == null ? null : address.getHostAddress()) + ", suc=" + suc;
        }
    }
}
