/*
 * Tests that share a single Garlador start, made while the API's clock runs an hour ahead. They
 * cover the user id and clock offset, debug data, install referrer broadcasts, which links count
 * as clicks, and a click sent again after the API refused it. Each test first empties
 * Sdk.received, so Sdk.next sees only the events that test caused.
 */
package co.garlador.garlador;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** One start, with the API's clock an hour ahead; each test plays the game after it. */
@RunWith(RobolectricTestRunner.class)
public class EventsTest {
    private static final long HOUR = 3600000;

    @Before
    public void start() {
        // Only the first test starts Garlador; later tests find the instance and reuse it, so the
        // clock offset is set once.
        if (Garlador.getInstance() == null) {
            // The clock is moved ahead before start, so the offset measured at start is the hour
            // the test then reads back.
            Sdk.API.setClockAhead(HOUR);
            Garlador.start(RuntimeEnvironment.getApplication(), Sdk.APP_KEY,
                    new GarladorConfig().eventListener(Sdk.LISTENER));
        }
        // Events left by start or by an earlier test would otherwise be the ones Sdk.next takes.
        Sdk.received.clear();
    }

    @Test
    public void theUserIdAndClockArrive() throws Exception {
        String userId = Sdk.userId();
        assertEquals(8, userId.length());
        assertEquals(Sdk.API.userId(Sdk.deviceId()), userId);
        // A referral code built with a null first argument carries the current user id.
        assertEquals(userId, new ReferralCode(null, "s").getUserId());
        // The stored offset must be within a minute (60000 ms) of the hour, which allows for
        // request time.
        assertEquals(HOUR, ServiceLocator.get().getPreferences().getLong("garlador-local-time-offset", 0), 60000);
        // ThreadHandlers.now is expected to read the API's time, which is the local clock plus
        // 3600000 ms.
        assertEquals(System.currentTimeMillis() + HOUR, ThreadHandlers.now().getTime(), 60000);
    }

    @Test
    public void debugDataReachesTheApi() throws Exception {
        Garlador.submitDebugData("frame 12 froze");
        Sdk.await(() -> Sdk.API.debugData(Sdk.deviceId()).contains("frame 12 froze"));
    }

    @Test
    public void theInstallReferrerOpensTheShare() throws Exception {
        String code = Sdk.share("referring-device", "r1");
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent("com.android.vending.INSTALL_REFERRER");
        // A referrer that is not a Garlador link gives no event, so the first event Sdk.next reads
        // comes from the second broadcast.
        new ReferralReceiver().onReceive(app, intent.putExtra("referrer", "utm_source=ads"));
        new ReferralReceiver().onReceive(app, intent.putExtra("referrer", "https://link.sdk.example/ninjabattle/level/2?_m=" + code));

        LinkClickedEvent click = Sdk.next(LinkClickedEvent.class);
        assertEquals("/level/2", click.getUrl().toString());
        // The code is the referring device's user id followed by "r1", as Sdk.share builds it.
        assertEquals(code, click.getReferralCode().toString());
        ReceivedShareOpenedEvent opened = Sdk.next(ReceivedShareOpenedEvent.class);
        assertEquals(Sdk.API.userId("referring-device"), opened.getSenderUserId());
        assertTrue(opened.isFirstSession());
        assertEquals(ShareState.INSTALLED, opened.getShare().getState());
        assertEquals(code, opened.getShare().getReferralCode().toString());
    }

    @Test
    public void onlyGarladorLinksAreClickedAndNeedNoReferralCode() throws Exception {
        // The host decides whether a link is handled: this example.com link returns false and
        // makes no event, even though it has a _m parameter.
        assertFalse(Garlador.handleDeepLink(Uri.parse("https://example.com/ninjabattle/level/3?_m=abcdefgh1")));
        // A link with no _m parameter is still clicked, and %26 stays escaped in the clicked url.
        assertTrue(Garlador.handleDeepLink(Uri.parse("https://link.sdk.example/?x=1%262")));

        LinkClickedEvent click = Sdk.next(LinkClickedEvent.class);
        assertEquals("/?x=1%262", click.getUrl().toString());
        assertNull(click.getReferralCode());
        Sdk.await(() -> Sdk.API.clicks(Sdk.deviceId()).contains("/?x=1%262"));
    }

    @Test
    public void aClickTheApiRefusedReachesItAtTheNextSync() throws Exception {
        // While the API refuses, the click cannot reach it and stays pending for a later sync.
        Sdk.API.setRefusing(true);
        assertTrue(Garlador.handleDeepLink(Uri.parse("https://link.sdk.example/ninjabattle/level/70")));
        sync();
        Sdk.API.setRefusing(false);
        // Checked after a sync made while refusing, which shows the click did not arrive then.
        assertFalse(Sdk.API.clicks(Sdk.deviceId()).contains("/level/70"));
        sync();
        assertTrue(Sdk.API.clicks(Sdk.deviceId()).contains("/level/70"));
    }

    /** Waits for a sync, which getShares with a callback makes. */
    private static void sync() throws InterruptedException {
        // getShares with a callback makes a sync and calls back when it ends, so a result within
        // 10 seconds means one sync has finished.
        BlockingQueue<List<Share>> shares = new LinkedBlockingQueue<List<Share>>();
        Garlador.getInstance().getShares(shares::add);
        assertNotNull(shares.poll(10, TimeUnit.SECONDS));
    }
}
