package co.garlador.garlador;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.robolectric.shadows.ShadowLooper;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import sdkapi.SdkApi;

/** The API stand-in of a test process, and what the SDK hands the game's listeners. */
final class Sdk {
    static final String APP_KEY = "ninjabattle:key:secret";
    static final SdkApi API = startApi();
    static final BlockingQueue<Object> received = new LinkedBlockingQueue<Object>();
    static final EventListener LISTENER = new EventListener() {
        @Override
        public void linkClicked(LinkClickedEvent event) {
            received.add(event);
        }

        @Override
        public void receivedShareOpened(ReceivedShareOpenedEvent event) {
            received.add(event);
        }

        @Override
        public void sentShareOpened(SentShareOpenedEvent event) {
            received.add(event);
        }
    };

    private static SdkApi startApi() {
        try {
            SdkApi api = new SdkApi(APP_KEY, 0);
            System.setProperty(ServiceLocator.API_URL_PROPERTY, api.url());
            return api;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** The next thing a listener got, which must be of the type. */
    static <T> T next(Class<T> type) throws InterruptedException {
        Object got = received.poll(10, TimeUnit.SECONDS);
        assertTrue("got " + got, type.isInstance(got));
        return type.cast(got);
    }

    /** Waits for the user id the API gives this device. */
    static String userId() throws InterruptedException {
        BlockingQueue<String> ids = new LinkedBlockingQueue<String>();
        Garlador.getInstance().setOnUserIdReceivedListener(ids::add);
        String id = ids.poll(10, TimeUnit.SECONDS);
        assertNotNull(id);
        return id;
    }

    static String deviceId() {
        return ServiceLocator.get().getPreferences().getString("garlador-device-id", null);
    }

    /** Records a share of the device, as the SDK's share does, and returns its referral code. */
    static String share(String deviceId, String shareId) throws IOException {
        JsonObject share = new JsonObject();
        share.addProperty("shareId", shareId);
        share.addProperty("url", "/level/2");
        API.post(deviceId, "/shares", share);
        return API.userId(deviceId) + shareId;
    }

    /** The device clicks the link with the referral code, as its SDK's sync sends it; the API's answer. */
    static JsonObject click(String deviceId, String url, String referralCode) throws IOException {
        JsonObject click = new JsonObject();
        click.addProperty("url", url);
        click.addProperty("referralCode", referralCode);
        JsonObject body = new JsonObject();
        body.add("clicks", new JsonArray());
        body.getAsJsonArray("clicks").add(click);
        return API.post(deviceId, "/sync", body);
    }

    /** The value once it is there (not null, not false), running the main looper meanwhile. */
    static <T> T await(Callable<T> value) throws Exception {
        for (int i = 0; i < 1000; i++) {
            ShadowLooper.idleMainLooper();
            T result = value.call();
            if (result != null && !Boolean.FALSE.equals(result)) {
                return result;
            }
            Thread.sleep(10);
        }
        fail("Timed out");
        return null;
    }
}
