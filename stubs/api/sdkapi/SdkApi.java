/* Stand-in for the SDK's API server ("https://api.sdk.example"), which can't be had; see the class comment. */
package sdkapi;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.internal.bind.util.ISO8601Utils;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stands in for the SDK's API ("https://api.sdk.example"), which can't be had: an HTTP server on a
 * loopback port that keeps users, sessions, shares, queued events and debug data in memory.
 *
 * Every request is a POST of JSON carrying the headers X-Garlador-App, X-Garlador-Key,
 * X-Garlador-Device, X-Garlador-Signature (the hex HMAC-SHA256, keyed with the secret, of the
 * device id, a newline and the body) and, from the SDK, X-Garlador-Session (a run of the app); one
 * whose app id, key or signature doesn't match the app key the server was started with gets 401.
 * <ul>
 * <li>POST /sync {"clicks": [{"url", "referralCode", "createdAt"}]} (a click's referral code may be
 * absent): records the link clicks, opens the shares they name, and
 * answers {"userId", "time", "events": [...], "shares": {share id: state}}; the events queued for
 * the device are handed out once.</li>
 * <li>POST /shares, a share's JSON: records the share for the device's user and answers
 * {"data": {"id": share id}}.</li>
 * <li>POST /debug {"data": text}: keeps the text for the device and answers {}.</li>
 * </ul>
 */
public final class SdkApi {
    private static final String ID_CHARS = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
    /** The share states in the order a share goes through them; a state never goes back. */
    private static final List<String> STATES = List.of("sent", "clicked", "opened", "installed");

    private final String appId;
    private final String key;
    private final String secret;
    private final HttpServer server;
    private final SecureRandom random = new SecureRandom();
    private final Map<String, Device> devices = new HashMap<String, Device>();
    private final Map<String, Device> users = new HashMap<String, Device>();
    /** Shares by referral code: the sharer's user id followed by the share id. */
    private final Map<String, SharedLink> shares = new HashMap<String, SharedLink>();
    private volatile long clockAhead = 0;
    private volatile boolean refusing = false;

    /** A device: its user, the sessions it reported and the events waiting for it. */
    private static final class Device {
        String userId;
        final Set<String> sessions = new HashSet<String>();
        final List<JsonObject> events = new ArrayList<JsonObject>();
        final List<String> debugData = new ArrayList<String>();
        final List<String> clicks = new ArrayList<String>();
    }

    /** A recorded share and its state. */
    private static final class SharedLink {
        final Device sharer;
        final String shareId;
        final JsonObject share;

        SharedLink(Device sharer, String shareId, JsonObject share) {
            this.sharer = sharer;
            this.shareId = shareId;
            this.share = share;
        }
    }

    /** Starts serving the app key "appId:key:secret" on the given loopback port; 0 takes any free port. */
    public SdkApi(String appKey, int port) throws IOException {
        String[] parts = appKey.split(":", -1);
        appId = parts[0];
        key = parts[1];
        secret = parts[2];
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** The address to give the SDK in the system property garlador.api.url. */
    public String url() {
        return "http://localhost:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** Sets this server's clock that many milliseconds ahead of the machine's. */
    public void setClockAhead(long millis) {
        clockAhead = millis;
    }

    /** While refusing, every request gets 503, as when the API is down. */
    public void setRefusing(boolean refusing) {
        this.refusing = refusing;
    }

    /** The user id of the device, or null when the device never called. */
    public synchronized String userId(String deviceId) {
        Device device = devices.get(deviceId);
        return device == null ? null : device.userId;
    }

    /** The debug data the device sent. */
    public synchronized List<String> debugData(String deviceId) {
        Device device = devices.get(deviceId);
        return device == null ? List.of() : new ArrayList<String>(device.debugData);
    }

    /** The urls of the links the device clicked, without their referral codes. */
    public synchronized List<String> clicks(String deviceId) {
        Device device = devices.get(deviceId);
        return device == null ? List.of() : new ArrayList<String>(device.clicks);
    }

    /**
     * Calls this server as a client on the given device would, with the app key it was started
     * with; it reports no session, so the device stays in its first session.
     */
    public JsonObject post(String deviceId, String path, JsonObject body) throws IOException {
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        HttpURLConnection connection = (HttpURLConnection) new URL(url() + path).openConnection();
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/json");
        connection.setRequestProperty("X-Garlador-App", appId);
        connection.setRequestProperty("X-Garlador-Key", key);
        connection.setRequestProperty("X-Garlador-Device", deviceId);
        connection.setRequestProperty("X-Garlador-Signature", sign(deviceId, bytes));
        try (OutputStream out = connection.getOutputStream()) {
            out.write(bytes);
        }
        if (connection.getResponseCode() != 200) {
            throw new IOException("HTTP " + connection.getResponseCode());
        }
        try (InputStream in = connection.getInputStream()) {
            return JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
        }
    }

    private String sign(String deviceId, byte[] body) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            mac.update((deviceId + "\n").getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : mac.doFinal(body)) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            if (refusing) {
                exchange.sendResponseHeaders(503, -1);
                return;
            }
            byte[] body = exchange.getRequestBody().readAllBytes();
            String deviceId = exchange.getRequestHeaders().getFirst("X-Garlador-Device");
            String signature = exchange.getRequestHeaders().getFirst("X-Garlador-Signature");
            // Refuses a request whose credentials are not the app key's.
            if (!"POST".equals(exchange.getRequestMethod()) || deviceId == null || signature == null
                    || !appId.equals(exchange.getRequestHeaders().getFirst("X-Garlador-App"))
                    || !key.equals(exchange.getRequestHeaders().getFirst("X-Garlador-Key"))
                    || !MessageDigest.isEqual(signature.getBytes(StandardCharsets.UTF_8),
                            sign(deviceId, body).getBytes(StandardCharsets.UTF_8))) {
                exchange.sendResponseHeaders(401, -1);
                return;
            }
            JsonObject request = JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject();
            JsonObject answer;
            synchronized (this) {
                Device device = device(deviceId);
                String session = exchange.getRequestHeaders().getFirst("X-Garlador-Session");
                if (session != null) {
                    device.sessions.add(session);
                }
                switch (exchange.getRequestURI().getPath()) {
                    case "/sync":
                        answer = sync(device, request);
                        break;
                    case "/shares":
                        answer = share(device, request);
                        break;
                    case "/debug":
                        device.debugData.add(request.get("data").getAsString());
                        answer = new JsonObject();
                        break;
                    default:
                        exchange.sendResponseHeaders(404, -1);
                        return;
                }
            }
            byte[] bytes = answer.toString().getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
        }
    }

    /** The device, made with a new user id of 8 characters when it calls for the first time. */
    private Device device(String deviceId) {
        Device device = devices.get(deviceId);
        if (device == null) {
            device = new Device();
            do {
                StringBuilder id = new StringBuilder();
                for (int i = 0; i < 8; i++) {
                    id.append(ID_CHARS.charAt(random.nextInt(ID_CHARS.length())));
                }
                device.userId = id.toString();
            } while (users.containsKey(device.userId));
            devices.put(deviceId, device);
            users.put(device.userId, device);
        }
        return device;
    }

    private JsonObject share(Device device, JsonObject share) {
        // "id" is the referral code, the user id followed by the share id; "shareId" is the share id alone.
        String shareId = share.has("id") ? share.get("id").getAsString().substring(8) : share.get("shareId").getAsString();
        share = share.deepCopy();
        share.remove("shareId");
        share.addProperty("id", device.userId + shareId);
        share.addProperty("state", "sent");
        shares.put(device.userId + shareId, new SharedLink(device, shareId, share));
        JsonObject data = new JsonObject();
        data.addProperty("id", shareId);
        JsonObject answer = new JsonObject();
        answer.add("data", data);
        return answer;
    }

    private JsonObject sync(Device device, JsonObject request) {
        String now = ISO8601Utils.format(new Date(System.currentTimeMillis() + clockAhead), true);
        if (request.has("clicks")) {
            for (var click : request.getAsJsonArray("clicks")) {
                JsonObject clicked = click.getAsJsonObject();
                String code = clicked.has("referralCode") ? clicked.get("referralCode").getAsString() : null;
                device.clicks.add(clicked.get("url").getAsString());
                SharedLink link = code == null ? null : shares.get(code);
                // Only a click from another device opens a share.
                if (link == null || link.sharer == device) {
                    continue;
                }
                // The device's first session is the only one it reported, if any.
                boolean firstSession = device.sessions.size() <= 1;
                String state = firstSession ? "installed" : "opened";
                if (STATES.indexOf(state) > STATES.indexOf(link.share.get("state").getAsString())) {
                    link.share.addProperty("state", state);
                }
                link.share.addProperty("updatedAt", now);
                link.sharer.events.add(event("sentShareOpened", link, device.userId, firstSession, now));
                device.events.add(event("receivedShareOpened", link, link.sharer.userId, firstSession, now));
            }
        }
        JsonArray events = new JsonArray();
        device.events.forEach(events::add);
        device.events.clear();
        JsonObject states = new JsonObject();
        for (SharedLink link : shares.values()) {
            if (link.sharer == device) {
                states.add(link.shareId, link.share.get("state"));
            }
        }
        JsonObject answer = new JsonObject();
        answer.addProperty("userId", device.userId);
        answer.addProperty("time", now);
        answer.add("events", events);
        answer.add("shares", states);
        return answer;
    }

    /** An event about the share; userId is the other party's. */
    private static JsonObject event(String type, SharedLink link, String userId, boolean firstSession, String now) {
        JsonObject event = new JsonObject();
        event.addProperty("type", type);
        event.add("share", link.share.deepCopy());
        event.addProperty("userId", userId);
        event.addProperty("isFirstSession", firstSession);
        event.addProperty("createdAt", now);
        return event;
    }
}
