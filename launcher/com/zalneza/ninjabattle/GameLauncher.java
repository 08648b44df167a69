/*
 * Drives the SDK end to end in one Robolectric test. It brings up the Unity activity, feeds it a
 * touch and a key, and waits for an ad message. It then starts Garlador against a local API,
 * records three seconds of colored frames while registering score, shares the GIF and inspects the
 * send intent and its file. Finally it posts a friend's click and share to the API as another
 * user, then waits for shares and listener events. The main looper only advances inside idle, so
 * every wait in the test polls through it.
 */
package com.zalneza.ninjabattle;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;

import co.garlador.garlador.EventListener;
import co.garlador.garlador.Garlador;
import co.garlador.garlador.GarladorConfig;
import co.garlador.garlador.GifImageView;
import co.garlador.garlador.LinkClickedEvent;
import co.garlador.garlador.OverflowStrategy;
import co.garlador.garlador.ReceivedShareOpenedEvent;
import co.garlador.garlador.RecordingConfig;
import co.garlador.garlador.SentShareOpenedEvent;
import co.garlador.garlador.Share;
import co.garlador.garlador.ShareActivity;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;

import sdkapi.SdkApi;

/**
 * Starts the game as Android would, with Robolectric playing the host, and plays the part of the
 * game's Unity scripts for the SDK against the API stand-in. Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class GameLauncher {
    /**
     * Has the three non-empty colon-separated parts that ApiCredentials.fromKey requires.
     */
    private static final String APP_KEY = "ninjabattle:key:secret";
    /**
     * Listener callbacks can arrive on the core client's executor while await reads the list on
     * the test thread, so the list is a concurrent one.
     */
    private final List<String> events = new CopyOnWriteArrayList<String>();

    @Test
    public void play() throws Exception {
        SdkApi api = new SdkApi(APP_KEY, 0);
        // Set before the activity and Garlador.start run, so the property already holds api.url()
        // when they are called.
        System.setProperty("garlador.api.url", api.url());
        // setup() takes the activity through create, start and resume.
        UnityPlayerActivity activity = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
        long now = SystemClock.uptimeMillis();
        // The down time and the event time are both now, and the touch lands at x 120, y 340 with
        // no meta state.
        activity.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 120, 340, 0));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_SPACE));
        // The ad loads on the activity's own thread; until it has, a call only starts another load.
        while (UnityPlayer.messages.isEmpty()) {
            activity.showIncentivizeAds();
            idle(10);
        }
        print("Unity player received", activity.mUnityPlayer.calls);
        print("Messages to the game's scripts", UnityPlayer.messages);

        // Each callback records the event's text, so the final wait can count how many arrived.
        Garlador garlador = Garlador.start(activity, APP_KEY, new GarladorConfig().eventListener(new EventListener() {
            @Override
            public void linkClicked(LinkClickedEvent event) {
                events.add(event.toString());
            }

            @Override
            public void receivedShareOpened(ReceivedShareOpenedEvent event) {
                events.add(event.toString());
            }

            @Override
            public void sentShareOpened(SentShareOpenedEvent event) {
                events.add(event.toString());
            }

            @Override
            public void shareCompleted() {
                events.add("shareCompleted");
            }
        }));
        AtomicReference<String> userId = new AtomicReference<String>();
        // The listener may be called on another thread, so the id is handed over through an
        // AtomicReference that await polls.
        garlador.setOnUserIdReceivedListener(userId::set);
        await(() -> userId.get() != null);
        System.out.println("User id: " + userId.get());

        // Three seconds of game time, a color a second, scoring in the second one.
        garlador.startRecording(activity.mUnityPlayer, new RecordingConfig().overflowStrategy(OverflowStrategy.HIGHLIGHT).maxFrames(15));
        // Each color is held for ten ticks of about 100 ms, so the recording spans about three
        // seconds.
        for (int color : new int[] {Color.RED, Color.GREEN, Color.BLUE}) {
            activity.mUnityPlayer.setBackgroundColor(color);
            for (int tick = 0; tick < 10; tick++) {
                // Only the green second registers score: ten calls of 2 each.
                if (color == Color.GREEN) {
                    garlador.registerScoreChange(2);
                }
                idle(100);
            }
        }
        garlador.stopRecording();
        System.out.println("Recording: " + garlador.getNumberOfFrames("") + " frames, score " + garlador.getRecordingScore(""));
        GifImageView preview = garlador.renderPreviewOfGif();
        System.out.println("Preview: " + preview.getNumberOfFrames() + " frames");
        // The preview is only counted, then released.
        preview.destroy();

        garlador.share(activity);
        Intent started = shadowOf(activity).getNextStartedActivity();
        // The share's activity may only be started once idle has run pending work, so this polls
        // until an intent appears.
        while (started == null) {
            idle(10);
            started = shadowOf(activity).getNextStartedActivity();
        }
        // The started intent wraps a chooser, and the chooser wraps the SEND intent that carries
        // the text and the GIF stream.
        Intent chooser = started.getParcelableExtra("EXTRA_SHARE_INTENT");
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        String text = send.getStringExtra(Intent.EXTRA_TEXT);
        System.out.println("Share text: " + text);
        Uri gifUri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        byte[] gifBytes;
        // try-with-resources closes the provider's stream once the bytes are read.
        try (InputStream in = activity.getContentResolver().openInputStream(gifUri)) {
            gifBytes = in.readAllBytes();
        }
        // getNumImages(true) below scans the whole stream, so the printed count covers every frame
        // in the file.
        ImageReader gif = ImageIO.getImageReadersByFormatName("gif").next();
        gif.setInput(ImageIO.createImageInputStream(new ByteArrayInputStream(gifBytes)));
        System.out.println("GIF: " + gifUri + ", " + gifBytes.length + " bytes, " + gif.getWidth(0) + "x"
                + gif.getHeight(0) + ", " + gif.getNumImages(true) + " frames");
        ShareActivity shareActivity = Robolectric.buildActivity(ShareActivity.class, started).setup().get();
        // Feeds RESULT_OK back as the chooser's result, as if the user had finished sharing.
        shadowOf(shareActivity).receiveResult(chooser, Activity.RESULT_OK, null);

        // A friend opens the link on another device, and shares a level of their own.
        String link = text.substring(text.indexOf("https://"));
        // Builds {"clicks":[{"url":link,"referralCode":code}]}, the same shape CoreClient.sync
        // posts, where code is the link's _m query parameter.
        JsonObject click = new JsonObject();
        click.addProperty("url", link);
        click.addProperty("referralCode", Uri.parse(link).getQueryParameter("_m"));
        JsonObject clicks = new JsonObject();
        clicks.add("clicks", new JsonArray());
        clicks.getAsJsonArray("clicks").add(click);
        api.post("friend", "/sync", clicks);
        JsonObject friendShare = new JsonObject();
        friendShare.addProperty("shareId", "level7");
        friendShare.addProperty("url", "/level/7");
        api.post("friend", "/shares", friendShare);
        // The _m value is the friend's user id followed by the share id "level7".
        Garlador.handleDeepLink(Uri.parse("https://link.sdk.example/ninjabattle/level/7?_m=" + api.userId("friend") + "level7"));

        AtomicReference<List<Share>> shares = new AtomicReference<List<Share>>();
        garlador.getShares(shares::set);
        // At least four events are expected before the test goes on; await stops after 1000 rounds
        // either way.
        await(() -> shares.get() != null && events.size() >= 4);
        for (Share share : shares.get()) {
            System.out.println("Share " + share.getUrl() + ": " + share.getState());
        }
        print("Events received", events);
        api.stop();
    }

    private static void print(String title, List<String> lines) {
        System.out.println(title + ":");
        for (String line : lines) {
            System.out.println("  " + line);
        }
    }

    /** Runs the main looper for about the given time, as the game's frames pass. */
    private static void idle(long millis) throws InterruptedException {
        // Pumps the main looper about every 5 ms until the wall-clock time has passed, so a call
        // never returns sooner than millis.
        for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; ) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(5);
        }
    }

    /**
     * Polls up to 1000 times with idle(10) between checks, which is at least ten seconds, and
     * returns without signalling whether the condition held.
     */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            idle(10);
        }
    }
}
