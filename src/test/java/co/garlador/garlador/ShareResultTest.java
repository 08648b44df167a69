/*
 * Drives the share flow through ShareActivity and checks how each result reaches the listener.
 * Each share starts ShareActivity with an intent carrying a share id and the share intent, and
 * finish runs that activity and answers its modal with a result code. RESULT_OK gives completed.
 * RESULT_CANCELED gives possibly completed when the chooser reported an app for this share, and
 * dismissed otherwise. A result carrying another share's id is dropped, and once setShareListener
 * is called the legacy listener gets results in place of the event listener.
 */
package co.garlador.garlador;

import static co.garlador.garlador.Sdk.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentSender;
import android.graphics.BitmapFactory;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

/** The fallback image, and each share result reaching the listener. */
@RunWith(RobolectricTestRunner.class)
public class ShareResultTest {
    private final List<String> results = new ArrayList<String>();
    private Activity activity;
    private Garlador garlador;

    /** Shares, and gives ShareActivity's intent. */
    private Intent share() throws Exception {
        // With no recording the share uses this fallback image.
        garlador.share(activity, new ShareConfig().fallbackImage(android.R.drawable.ic_menu_share));
        // Skips the modals that ShareActivity started.
        return await(() -> {
            Intent next = shadowOf(activity).getNextStartedActivity();
            // Returning null keeps await polling, so each started intent without EXTRA_SHARE_ID is
            // taken and passed over.
            return next != null && next.hasExtra("EXTRA_SHARE_ID") ? next : null;
        });
    }

    /** Runs ShareActivity with the intent until the share modal gives the result code. */
    private void finish(Intent started, int resultCode) {
        ShareActivity shareActivity = Robolectric.buildActivity(ShareActivity.class, started).setup().get();
        // ShareActivity starts its modal for a result during setup, and receiveResult hands back
        // the code as if the modal had ended.
        Intent modal = shadowOf(shareActivity).getNextStartedActivityForResult().intent;
        shadowOf(shareActivity).receiveResult(modal, resultCode, null);
    }

    /** Where the share's chooser says which app was chosen. */
    private static IntentSender chosen(Intent started) {
        Intent chooser = started.getParcelableExtra("EXTRA_SHARE_INTENT");
        // Android 15's key for createChooser's IntentSender.
        return chooser.getParcelableExtra("android.intent.extra.CHOOSER_RESULT_INTENT_SENDER");
    }

    private void choose(IntentSender sender) throws Exception {
        // Sending the chooser's IntentSender with EXTRA_CHOSEN_COMPONENT acts as the system
        // reporting the chosen app, and idling the looper lets the SDK receive it.
        sender.sendIntent(activity, 0, new Intent().putExtra(Intent.EXTRA_CHOSEN_COMPONENT,
                new ComponentName("com.example.chat", "Chat")), null, null);
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void resultsGoToTheListener() throws Exception {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        garlador = ShareTest.start(activity, new GarladorConfig().eventListener(new EventListener() {
            @Override
            public void shareCompleted() {
                results.add("completed");
            }

            @Override
            public void sharePossiblyCompleted() {
                results.add("possibly");
            }

            @Override
            public void shareDismissed() {
                results.add("dismissed");
            }
        }));

        // With no recording the fallback image goes.
        Intent started = share();
        // The chooser carries the send intent in EXTRA_INTENT.
        Intent send = ((Intent) started.getParcelableExtra("EXTRA_SHARE_INTENT")).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("image/*", send.getType());
        Uri image = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertNotNull(BitmapFactory.decodeStream(activity.getContentResolver().openInputStream(image)));
        // The share record notes that the fallback image was sent in place of a GIF.
        assertTrue(garlador.getShares(null).get(0).isFallbackGif());
        finish(started, Activity.RESULT_OK);

        started = share();
        // Kept so it can be fired again during a later share, where it must not count.
        IntentSender earlier = chosen(started);
        choose(earlier);
        // The chooser reported an app for this share, so the cancel gives "possibly".
        finish(started, Activity.RESULT_CANCELED);

        // A choice in an earlier share's modal does not count for this one.
        started = share();
        choose(earlier);
        finish(started, Activity.RESULT_CANCELED);
        assertEquals(List.of("completed", "possibly", "dismissed"), results);

        // A result for another share than the current one is dropped.
        started = share();
        // Only EXTRA_SHARE_ID differs, so apart from the id the intent matches the real one.
        finish(new Intent(started).putExtra("EXTRA_SHARE_ID", "other"), Activity.RESULT_OK);
        assertEquals(3, results.size());

        // setShareListener's listener takes the results.
        final List<String> legacy = new ArrayList<String>();
        garlador.setShareListener(new Garlador.ShareListener() {
            @Override
            public void didPossiblyCompleteShare() {
                legacy.add("possibly");
            }

            @Override
            public void didCompleteShare() {
                legacy.add("completed");
            }

            @Override
            public void didDismissShare() {
                legacy.add("dismissed");
            }
        });
        finish(share(), Activity.RESULT_OK);
        assertEquals(List.of("completed"), legacy);
        // The event listener got nothing more once the legacy listener was set.
        assertEquals(3, results.size());
    }
}
