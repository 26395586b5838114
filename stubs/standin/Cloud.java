// Stand-in for the IoT cloud that API/NBIot.java and Common talk to: an HTTP server for the
// ServiceAction methods and device attributes, and a websocket server for telemetry, both on
// loopback, with devices, owners, tokens and attributes kept in memory. ZIP lookups come from
// zipcodes.csv beside this file.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Cloud {
    static final String CONFIG_OK = "MB102_NDD1;CONFIG;OK";

    /** A websocket's subscription to a device's telemetry, answered under its cmdId. */
    static final class Subscription {
        final WebSocket conn;
        final String deviceId;
        final int cmdId;

        Subscription(WebSocket conn, String deviceId, int cmdId) {
            this.conn = conn;
            this.deviceId = deviceId;
            this.cmdId = cmdId;
        }
    }

    static final class Device {
        final String id = UUID.randomUUID().toString();
        final String token = UUID.randomUUID().toString().replace("-", "");
        final String mac;
        String name;
        String type;
        String owner;
        final Map<String, Object> attributes = new ConcurrentHashMap<>();

        Device(String mac) {
            this.mac = mac;
        }
    }

    private final String accessToken = UUID.randomUUID().toString().replace("-", "");
    private final Map<String, Device> devices = new ConcurrentHashMap<>();
    private final Map<String, String> apToStation = new ConcurrentHashMap<>();
    private final Map<String, Clock> online = new ConcurrentHashMap<>();
    private final Map<String, String[]> zipcodes = new HashMap<>();
    private final List<Subscription> subscriptions = new CopyOnWriteArrayList<>();
    private final HttpServer http;
    private final Telemetry ws;

    private Cloud() throws IOException, InterruptedException {
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                Cloud.class.getResourceAsStream("zipcodes.csv"), StandardCharsets.UTF_8))) {
            reader.readLine();
            for (String line; (line = reader.readLine()) != null; ) {
                String[] row = line.split(",");
                zipcodes.put(row[0], row);
            }
        }
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        http.createContext("/", this::handle);
        http.start();
        ws = new Telemetry();
        ws.start();
        ws.started.await();
    }

    /** Starts both servers on free loopback ports. */
    public static Cloud start() throws IOException, InterruptedException {
        return new Cloud();
    }

    public String httpUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public String wsUrl() {
        return "ws://127.0.0.1:" + ws.getPort();
    }

    public void stop() throws InterruptedException {
        http.stop(0);
        ws.stop();
    }

    /** How many websocket subscriptions the device registered under this station MAC has. */
    public int subscriptions(String stationMac) {
        Device device = devices.get(stationMac.toUpperCase());
        return device == null ? 0 : (int) subscriptions.stream().filter(s -> s.deviceId.equals(device.id)).count();
    }

    /** A clock reports that it joined the network. */
    void online(Clock clock) {
        apToStation.put(clock.apMac, clock.stationMac);
        online.put(clock.stationMac, clock);
    }

    /** A clock reports telemetry, which goes to the subscribers of its device. */
    void telemetry(String stationMac, String key, Object value) {
        Device device = devices.get(stationMac);
        if (device == null) {
            return;
        }
        for (Subscription subscription : subscriptions) {
            if (subscription.deviceId.equals(device.id)) {
                JSONObject message = new JSONObject();
                try {
                    JSONArray point = new JSONArray().put(System.currentTimeMillis()).put(value);
                    message.put("subscriptionId", subscription.cmdId);
                    message.put("data", new JSONObject().put(key, new JSONArray().put(point)));
                } catch (JSONException e) {
                    throw new IllegalStateException(e);
                }
                subscription.conn.send(message.toString());
            }
        }
    }

    /** A device by its station MAC, or by the access-point MAC of a clock that has come online. */
    private Device device(String mac) {
        mac = mac.toUpperCase();
        Device device = devices.get(mac);
        return device != null ? device : devices.get(apToStation.getOrDefault(mac, ""));
    }

    private Device deviceById(String id) {
        return devices.values().stream().filter(d -> d.id.equals(id)).findFirst().orElse(null);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String answer;
        try {
            String path = exchange.getRequestURI().getPath();
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            if (path.endsWith("/ServiceAction")) {
                answer = action(new JSONObject(body)).toString();
            } else if (path.startsWith("/api/v1/") && path.endsWith("/attributes")) {
                answer = attributes(path.split("/")[3], exchange.getRequestMethod(), exchange.getRequestURI().getQuery(), body);
            } else {
                answer = null;
            }
        } catch (JSONException e) {
            answer = null;
        }
        byte[] bytes = (answer == null ? "" : answer).getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(answer == null ? 400 : 200, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private String attributes(String token, String method, String query, String body) throws JSONException {
        Device device = devices.values().stream().filter(d -> d.token.equals(token)).findFirst().orElse(null);
        if (device == null) {
            return null;
        }
        if (method.equals("POST")) {
            JSONObject posted = new JSONObject(body);
            for (String key : iterable(posted)) {
                device.attributes.put(key, posted.get(key));
            }
            return "";
        }
        JSONObject found = new JSONObject();
        String keys = query == null ? "" : query.replaceFirst("^sharedKeys=", "");
        for (String key : keys.split(",")) {
            if (device.attributes.containsKey(key)) {
                found.put(key, device.attributes.get(key));
            }
        }
        return found.length() == 0 ? "" : found.toString();
    }

    private static Iterable<String> iterable(JSONObject object) {
        return object::keys;
    }

    private JSONObject action(JSONObject request) throws JSONException {
        JSONObject answer = new JSONObject();
        String method = request.optString("method");
        Device device;
        switch (method) {
            case "get_access_token":
                return answer.put("token", accessToken);
            case "create_device_by_mac":
                String mac = request.getString("MAC").toUpperCase();
                if (devices.containsKey(mac)) {
                    return answer.put("result", "Device Exists");
                }
                device = new Device(mac);
                device.name = request.optString("device_name");
                device.type = request.optString("device_type");
                devices.put(mac, device);
                return answer.put("result", "Success!").put("device_id", device.id);
            case "assign_device_to_user":
                device = device(request.getString("MAC"));
                if (device == null || !device.id.equals(request.optString("device_id"))) {
                    return answer.put("result", "Device not found");
                }
                device.owner = request.optString("user_id");
                return answer.put("result", "Success!");
            case "unassign_device_to_user":
                device = device(request.getString("MAC"));
                if (device == null) {
                    return answer.put("result", "Device not found");
                }
                device.owner = null;
                return answer.put("result", "Success!").put("device_id", device.id);
            case "set_device_type":
                device = deviceById(request.optString("device_id"));
                if (device == null) {
                    return answer.put("result", "Device not found");
                }
                device.name = request.optString("device_name");
                device.type = request.optString("device_type");
                return answer.put("id", new JSONObject().put("entityType", "DEVICE").put("id", device.id))
                        .put("name", device.name).put("type", device.type);
            case "get_device_token":
                device = device(request.getString("SID"));
                return device == null ? answer.put("result", "Device not found") : answer.put("AccessToken", device.token);
            case "query_online":
                StringBuilder macs = new StringBuilder();
                for (Clock clock : online.values()) {
                    device = devices.get(clock.stationMac);
                    if (device != null && request.optString("phone_mac").equals(device.owner)) {
                        macs.append(macs.length() == 0 ? "" : ",").append(clock.apMac).append(",").append(clock.stationMac);
                    }
                }
                return answer.put("result", macs.toString());
            case "set_display":
                device = device(request.getString("device_mac"));
                Clock clock = device == null ? null : online.get(device.mac);
                if (clock == null || !request.optString("phone_mac").equals(device.owner)) {
                    return answer.put("result", "Device offline");
                }
                clock.display = request;
                return answer.put("result", CONFIG_OK);
            case "get_aqi_by_zipcode":
                String[] row = zipcodes.get(String.format(Locale.US, "%05d", request.getInt("zipcode")));
                if (row == null) {
                    return answer.put("result", "Invalid zipcode");
                }
                String time = ZonedDateTime.now(ZoneId.of(row[3]))
                        .format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm z", Locale.US));
                return answer.put("zipcode", row[0]).put("city", row[1]).put("state", row[2]).put("time", time);
            default:
                return answer.put("result", "Unknown method " + method);
        }
    }

    /** Telemetry websocket: /api/ws/plugins/telemetry?token=<access token>. */
    private final class Telemetry extends WebSocketServer {
        final CountDownLatch started = new CountDownLatch(1);

        Telemetry() {
            super(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
            setReuseAddr(true);
        }

        @Override
        public void onOpen(WebSocket conn, ClientHandshake handshake) {
            if (!handshake.getResourceDescriptor().equals("/api/ws/plugins/telemetry?token=" + accessToken)) {
                conn.close(1008, "invalid token");
            }
        }

        @Override
        public void onMessage(WebSocket conn, String message) {
            try {
                JSONArray commands = new JSONObject(message).optJSONArray("tsSubCmds");
                for (int i = 0; commands != null && i < commands.length(); i++) {
                    JSONObject command = commands.getJSONObject(i);
                    if ("DEVICE".equals(command.optString("entityType")) && deviceById(command.optString("entityId")) != null) {
                        subscriptions.add(new Subscription(conn, command.getString("entityId"), command.optInt("cmdId")));
                    }
                }
            } catch (JSONException e) {
                conn.close(1003, "invalid command");
            }
        }

        @Override
        public void onClose(WebSocket conn, int code, String reason, boolean remote) {
            subscriptions.removeIf(s -> s.conn == conn);
        }

        @Override
        public void onError(WebSocket conn, Exception ex) {
            started.countDown();
        }

        @Override
        public void onStart() {
            started.countDown();
        }
    }
}
