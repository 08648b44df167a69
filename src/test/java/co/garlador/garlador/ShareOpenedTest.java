/*
 * Plays two devices against the API. This game shares s1 and another device shares s2, then the
 * other device opens s1 through a sync click. Launching an activity with a link to s2 gives three
 * events to the listener passed straight to start, each delivered as a one-element list: the link
 * click, the sent share being opened, and the received share being opened. The test also checks
 * that the sent event survives Java serialization and that resuming the activity does not click
 * the same intent again.
 */
package co.garlador.garlador;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class ShareOpenedTest {
    @Test
    public void sharesOpenedFromAnotherDeviceReachBothSides() throws Exception {
        // The queue's add serves as the listener; it receives lists of Event, which Sdk.next then
        // reads as List.
        Garlador.start(RuntimeEnvironment.getApplication(), Sdk.APP_KEY, Sdk.received::add);
        // Waits for the user id, so the share made next carries this device's code.
        Sdk.userId();
        // sent is this device's referral code and received is the other device's; each is the user
        // id followed by the share id.
        String sent = Sdk.share(Sdk.deviceId(), "s1");
        String received = Sdk.share("other-device", "s2");
        String otherUserId = Sdk.API.userId("other-device");

        // The other device opens the game's share in its first session.
        JsonObject opened = Sdk.click("other-device", "/level/2", sent).getAsJsonArray("events").get(0).getAsJsonObject();
        assertEquals("receivedShareOpened", opened.get("type").getAsString());
        assertTrue(opened.get("isFirstSession").getAsBoolean());

        // The game comes to the foreground through a link to the other device's share.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://link.sdk.example/ninjabattle/level/2?_m=" + received));
        ActivityController<Activity> activity = Robolectric.buildActivity(Activity.class, intent).setup();
        // The deprecated listener gets each event alone; the share opened may come before the click.
        Map<EventType, Event> events = new EnumMap<EventType, Event>(EventType.class);
        // Events are stored by type, so all three are read whatever order they arrive in.
        for (int i = 0; i < 3; i++) {
            List<?> list = Sdk.next(List.class);
            assertEquals(1, list.size());
            events.put(((Event) list.get(0)).type, (Event) list.get(0));
        }
        Event link = events.get(EventType.LINK_CLICKED);
        assertEquals("/level/2", link.getUrl());
        assertEquals(received, link.getReferralCode().toString());

        Event sentOpened = events.get(EventType.SENT_SHARE_OPENED);
        assertEquals(otherUserId, sentOpened.getReceiverUserId());
        assertTrue(sentOpened.isFirstSession());
        assertEquals(sent, sentOpened.getShare().getReferralCode().toString());
        assertEquals(ShareState.INSTALLED, sentOpened.getShare().getState());
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // The Event is written and read back through Java serialization; its share's referral code
        // and url must survive the round trip.
        new ObjectOutputStream(bytes).writeObject(sentOpened);
        Event copy = (Event) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
        assertEquals(sent, copy.getShare().getReferralCode().toString());
        assertEquals(sentOpened.getShare().getUrl(), copy.getShare().getUrl());

        Event receivedOpened = events.get(EventType.RECEIVED_SHARE_OPENED);
        assertEquals(otherUserId, receivedOpened.getSenderUserId());
        assertTrue(receivedOpened.isFirstSession());
        assertEquals(received, receivedOpened.getShare().getReferralCode().toString());

        // The same intent is not clicked again when the activity resumes.
        activity.pause().resume();
        // A second with no event shows the resume made no click.
        assertNull(Sdk.received.poll(1, TimeUnit.SECONDS));
    }
}
