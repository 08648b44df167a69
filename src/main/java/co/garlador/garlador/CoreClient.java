package co.garlador.garlador;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * The SDK's client of its API: JSON over HTTP, on its own executor.
 *
 * Each request is a POST signed with the app key's secret: its headers carry the app id, the key,
 * the device id, this run's session, the app and wrapper versions, and the hex HMAC-SHA256 of the
 * device id, a newline and the body.
 */
class CoreClient {
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final String key;
    private final String secret;
    private final IdentityStore identityStore;
    private final String baseUrl;
    private final String hostName;
    private final String wrapperName;
    private final String wrapperVersion;
    /** This run of the app; the API counts a device's sessions by it. */
    private final String session = UUID.randomUUID().toString();
    /** The link clicks the next sync sends. */
    private final JsonArray clicks = new JsonArray();
    private volatile EventSink eventSink;

    CoreClient(String key, String secret, IdentityStore identityStore, String baseUrl, String hostName,
               String version, String wrapperName, String wrapperVersion) {
        this.key = key;
        this.secret = secret;
        this.identityStore = identityStore;
        this.baseUrl = baseUrl;
        this.hostName = hostName;
        this.wrapperName = wrapperName;
        this.wrapperVersion = wrapperVersion;
    }

    void setEventSink(EventSink eventSink) {
        this.eventSink = eventSink;
        eventSink.setCoreClient(this);
    }

    /** The hub's events need nothing more here: Garlador's callback syncs through ShareController.updateShareState. */
    void setLifecycleHub(LifecycleHub lifecycleHub) {
    }

    /** Runs the task on the client's executor. */
    void submit(Runnable task) {
        executor.submit(task);
    }

    /**
     * POSTs body to the API's path with the credentials, the device id and the versions, and
     * returns the answer. Call it on the executor.
     */
    JsonObject post(String path, JsonObject body) throws IOException {
        long startTime = System.nanoTime();
        String deviceId = identityStore.getDeviceId();
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        HttpURLConnection connection = (HttpURLConnection) new URL(baseUrl + path).openConnection();
        try {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setRequestProperty("X-Garlador-App", eventSink.getAppId());
            connection.setRequestProperty("X-Garlador-Key", key);
            connection.setRequestProperty("X-Garlador-Device", deviceId);
            connection.setRequestProperty("X-Garlador-Session", session);
            connection.setRequestProperty("X-Garlador-Host", hostName);
            connection.setRequestProperty("X-Garlador-App-Version", WrapperRegistry.getAppVersion());
            if (wrapperName != null) {
                connection.setRequestProperty("X-Garlador-Wrapper", wrapperName + "/" + wrapperVersion);
            }
            connection.setRequestProperty("X-Garlador-Signature", sign(deviceId, bytes));
            try (OutputStream out = connection.getOutputStream()) {
                out.write(bytes);
            }
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("POST " + path + " answered HTTP " + connection.getResponseCode());
            }
            try (Reader in = new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8)) {
                JsonObject answer = JsonParser.parseReader(in).getAsJsonObject();
                Diagnostics.timing("POST " + path, startTime);
                return answer;
            }
        } finally {
            connection.disconnect();
        }
    }

    /** The hex HMAC-SHA256, keyed with the secret, of the device id, a newline and the body. */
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

    /** Queues the click for the API and syncs. */
    void sendLinkClick(LinkClickedEvent event) {
        JsonObject click = new JsonObject();
        click.addProperty("url", event.getUrl().toString());
        if (event.getReferralCode() != null) {
            click.addProperty("referralCode", event.getReferralCode().toString());
        }
        click.addProperty("createdAt", IsoDateFormat.getInstance().format(event.getCreatedAt()));
        synchronized (clicks) {
            clicks.add(click);
        }
        sync();
    }

    /**
     * POSTs /sync on the executor: the answer's user id, clock and events go to the EventSink, its
     * "shares" object (share id to state name) to ShareController.applyShareStates. The clicks sent
     * leave the queue only when the API took them.
     */
    void sync() {
        submit(new Runnable() {
            @Override
            public void run() {
                JsonObject body = new JsonObject();
                int sent;
                synchronized (clicks) {
                    body.add("clicks", clicks.deepCopy());
                    sent = clicks.size();
                }
                try {
                    JsonObject answer = post("/sync", body);
                    synchronized (clicks) {
                        clicks.asList().subList(0, sent).clear();
                    }
                    JsonObject shares = answer.getAsJsonObject("shares");
                    if (shares != null) {
                        ServiceLocator.get().getShareController().applyShareStates(shares);
                    }
                    eventSink.onApiAnswer(answer);
                } catch (IOException | RuntimeException e) {
                    Diagnostics.log(e);
                }
            }
        });
    }

    void submitDebugData(final String debugData) {
        submit(new Runnable() {
            @Override
            public void run() {
                JsonObject body = new JsonObject();
                body.addProperty("data", debugData);
                try {
                    post("/debug", body);
                } catch (IOException e) {
                    Diagnostics.log(e);
                }
            }
        });
    }
}
