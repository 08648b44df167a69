/*
 * Checks a share made after a three-frame recording. It covers the chooser and send intent, the
 * message text with its link, the GIF's frame sizes, delays and colours under both colour tables,
 * the package each app share targets, the mail selector, and escaping in a share url. start and
 * shareIntent are also used by ShareResultTest: start points Garlador at Sdk.API and waits until
 * the referral link is stored, and shareIntent takes the next started ShareActivity and returns
 * its share intent.
 */
package co.garlador.garlador;

import static co.garlador.garlador.Sdk.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowTelephony;
import org.w3c.dom.Element;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;

/** A share after a recording, and the share to each app. */
@RunWith(RobolectricTestRunner.class)
public class ShareTest {
    /** Starts Garlador from the activity against the process's API stand-in, and waits for the user id. */
    static Garlador start(Activity activity, GarladorConfig config) throws Exception {
        // Reading Sdk.API starts the process's stand-in and points the SDK at it.
        assertNotNull(Sdk.API);
        final Garlador garlador = Garlador.start(activity, Sdk.APP_KEY, config);
        // The referral link is stored once the API has answered, so shares made after this carry
        // the user id.
        await(() -> ServiceLocator.get().getPreferences().getString("garlador-referral-link", null));
        return garlador;
    }

    /** The share intent of the next ShareActivity the activity starts. */
    static Intent shareIntent(Activity activity) throws Exception {
        // getNextStartedActivity takes the intent off the queue, so each call sees only the next
        // share.
        Intent started = await(() -> shadowOf(activity).getNextStartedActivity());
        assertEquals(ShareActivity.class.getName(), started.getComponent().getClassName());
        return started.getParcelableExtra("EXTRA_SHARE_INTENT");
    }

    /** A reader of the GIF the send intent carries. */
    private static ImageReader gif(Activity activity, Intent send) throws Exception {
        // Read whole and left open: closing the provider's stream needs java.io opened to Robolectric.
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The GIF is loaded whole into memory, so ImageIO reads it from a byte array.
        byte[] bytes = activity.getContentResolver().openInputStream(uri).readAllBytes();
        ImageReader gif = ImageIO.getImageReadersByFormatName("gif").next();
        gif.setInput(ImageIO.createImageInputStream(new ByteArrayInputStream(bytes)));
        return gif;
    }

    @Test
    public void shareAfterRecordingSendsTheGifWithTheLink() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Garlador garlador = start(activity, new GarladorConfig());
        View view = new View(activity);
        // The recording's own width and height are read later rather than assuming 40 by 30.
        view.layout(0, 0, 40, 30);
        RecordingConfig config = new RecordingConfig().playbackFrameRate(10).lastFrameDelay(500);
        for (int color : new int[] {Color.RED, Color.GREEN, Color.rgb(100, 150, 200)}) {
            view.setBackgroundColor(color);
            garlador.captureFrame(view, config);
        }
        // A config with no id stores the recording under the empty id, which getRecording("")
        // reads later.
        await(() -> garlador.getNumberOfFrames("") == 3);
        garlador.share(activity, new ShareConfig().message("Look"));

        Intent chooser = shareIntent(activity);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("image/gif", send.getType());
        Share share = garlador.getShares(null).get(0);
        // The text is the message, a space, and the game link with _m set to the user id followed
        // by the share id.
        assertEquals("Look https://link.sdk.example/ninjabattle?_m=" + share.getReferralCode().getUserId()
                + share.getReferralCode().getShareId(), send.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals(8, share.getReferralCode().getUserId().length());

        Recording recording = ServiceLocator.get().getRecordingController().getRecording("");
        int width = recording.getWidth();
        int height = recording.getHeight();
        ImageReader gif = gif(activity, send);
        List<Integer> delays = new ArrayList<Integer>();
        for (int i = 0; i < gif.getNumImages(true); i++) {
            Element control = (Element) ((Element) gif.getImageMetadata(i).getAsTree("javax_imageio_gif_image_1.0"))
                    .getElementsByTagName("GraphicControlExtension").item(0);
            // GIF delayTime is in hundredths of a second, so multiplying by 10 gives milliseconds;
            // playback at 10 frames a second gives 100 ms, and the last frame is held 500 ms.
            delays.add(Integer.parseInt(control.getAttribute("delayTime")) * 10);
            assertEquals(width, gif.getWidth(i));
            assertEquals(height, gif.getHeight(i));
        }
        assertEquals(List.of(100, 100, 500), delays);
        // The analysed palette has the frames' colors; the fixed one has the nearest of its own.
        assertEquals(Color.rgb(100, 150, 200), gif.read(2).getRGB(width / 2, height / 2));
        garlador.setGifColorTable(GifColorTable.FIXED);
        garlador.share(activity);
        send = shareIntent(activity).getParcelableExtra(Intent.EXTRA_INTENT);
        // Under the fixed table the same pixel becomes that table's nearest colour, rgb(109, 145,
        // 255).
        assertEquals(Color.rgb(109, 145, 255), gif(activity, send).read(2).getRGB(width / 2, height / 2));

        garlador.shareToMessenger(activity);
        // Messenger and Twitter shares target their apps by package, and the Messages share
        // targets whichever default SMS app ShadowTelephony sets.
        assertEquals("com.facebook.orca", shareIntent(activity).getPackage());
        garlador.shareToTwitter(activity);
        assertEquals("com.twitter.android", shareIntent(activity).getPackage());
        ShadowTelephony.ShadowSms.setDefaultSmsPackage("com.example.sms");
        garlador.shareToMessages(activity);
        assertEquals("com.example.sms", shareIntent(activity).getPackage());
        garlador.shareToMail(activity);
        Intent mail = shareIntent(activity);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        // Mail uses ACTION_SEND with a mailto: selector, and its text still carries the link.
        assertEquals(Uri.parse("mailto:"), mail.getSelector().getData());
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("?_m="));

        // Escaped characters in the share's url stay escaped in the share and in its link.
        garlador.share(activity, new ShareConfig().url(Uri.parse("/level/a%3Fb?name=c%26d")));
        send = shareIntent(activity).getParcelableExtra(Intent.EXTRA_INTENT);
        // getQueryParameter decodes the stored url, so reading "c&d" shows %26 was kept escaped in
        // the share.
        assertEquals("c&d", garlador.getShares(null).get(0).getUrl().getQueryParameter("name"));
        // The url's path and query follow the game's link, and _m is joined with & because the url
        // already has a query.
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("/ninjabattle/level/a%3Fb?name=c%26d&_m="));
    }
}
