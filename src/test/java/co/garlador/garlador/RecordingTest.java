/*
 * Exercises recording through Garlador on one shared instance. It covers timed recording, capture
 * scale and crop, preview frames and the GIF view, overflow strategies, pause and stop, keeping
 * and deleting completed recordings, the last-frame overlay, saved state read by a new
 * RecordingController, and ids with no frames. Frames are told apart by colour: capture draws
 * frame index n with red 10 * n, and indices reads pixel (0, 0) of each preview file and divides
 * its red by 10. setUp resets the capture method, the default config and the keep flag, so one
 * test's settings do not leak into the next.
 */
package co.garlador.garlador;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Recording, capture and preview through Garlador's calls; Garlador starts once per process. */
@RunWith(RobolectricTestRunner.class)
public class RecordingTest {
    private Garlador garlador;
    private View view;

    @Before
    public void setUp() {
        // Garlador is started once per process; later tests reuse the instance.
        garlador = Garlador.getInstance() != null ? Garlador.getInstance()
                : Garlador.start(RuntimeEnvironment.getApplication(), "appId:key:secret");
        // Scale 1.0 makes each frame the view's own 8 by 8 pixels, so pixel positions match the
        // view.
        garlador.setCaptureMethod(Garlador.CaptureMethod.VIEW, 1.0);
        garlador.setDefaultRecordingConfig(new RecordingConfig());
        // Tests that keep recordings turn this on themselves, so it is reset here.
        garlador.setKeepCompletedRecordings(false);
        view = new View(RuntimeEnvironment.getApplication());
        // The layout gives the view a size to draw; a view never laid out yields no frame, as the
        // last test shows.
        view.layout(0, 0, 8, 8);
    }

    private static RecordingConfig config(String id) {
        return new RecordingConfig().id(id);
    }

    /** Captures the view drawn in the colour whose red is 10 * index. */
    private void capture(RecordingConfig config, int... indices) {
        for (int index : indices) {
            view.setBackgroundColor(Color.rgb(10 * index, 0, 0));
            garlador.captureFrame(view, config);
        }
    }

    private static List<Integer> indices(PreviewData preview) {
        List<Integer> indices = new ArrayList<Integer>();
        for (PreviewFrame frame : preview.getFrames()) {
            // A frame captured as index 3 has red 30 and reads back as 30 / 10 = 3.
            indices.add(Color.red(BitmapFactory.decodeFile(frame.path).getPixel(0, 0)) / 10);
        }
        return indices;
    }

    private List<Integer> indices(String id) {
        return indices(garlador.getPreviewDataForRecording(id));
    }

    @Test
    public void startRecordingCapturesTheViewAtTheFrameRateUntilStopped() throws Exception {
        garlador.setDefaultRecordingConfig(new RecordingConfig().frameRate(50));
        view.setBackgroundColor(Color.BLUE);
        garlador.startRecording(view, config("timed"));
        // At 50 frames a second a frame comes about every 20 ms, so three frames show the timer is
        // running.
        Sdk.await(() -> garlador.getNumberOfFrames("timed") >= 3);
        garlador.stopRecording();
        int frames = garlador.getNumberOfFrames("timed");
        // After stop, 100 ms and an idle main looper would allow several more frames if capture
        // went on; the count must stay the same.
        Thread.sleep(100);
        ShadowLooper.idleMainLooper();
        assertEquals(frames, garlador.getNumberOfFrames("timed"));
        assertEquals(50, garlador.getFrameRate("timed"));
        for (PreviewFrame frame : garlador.getPreviewDataForRecording("timed").getFrames()) {
            assertEquals(Color.BLUE, BitmapFactory.decodeFile(frame.path).getPixel(3, 3));
        }
    }

    @Test
    public void viewCaptureDrawsAtTheScaleCroppedToTheCropRect() {
        // Scale 0 is the default, half size; the crop rect is in the view's pixels.
        garlador.setCaptureMethod(Garlador.CaptureMethod.VIEW);
        // The crop rect (2, 0, 6, 8) is 4 by 8 view pixels, and the default half scale makes it 2
        // by 4.
        garlador.captureFrame(view, config("cropped").setCropRect(new Rect(2, 0, 6, 8)));
        assertEquals(Arrays.asList(2, 4), frameSize("cropped"));
        // A quarter of 8 by 8 gives 2 by 2.
        garlador.setCaptureMethod(Garlador.CaptureMethod.VIEW, 0.25);
        garlador.captureFrame(view, config("quarter"));
        assertEquals(Arrays.asList(2, 2), frameSize("quarter"));
    }

    private List<Integer> frameSize(String id) {
        Bitmap frame = BitmapFactory.decodeFile(garlador.getPreviewDataForRecording(id).getFrames().get(0).path);
        return Arrays.asList(frame.getWidth(), frame.getHeight());
    }

    @Test
    public void previewGivesRedGreenBlueInOrderAndTheGifViewPlaysThem() throws Exception {
        // A playback rate of 20 frames a second gives 1000 / 20 = 50 ms per frame, and the last
        // frame is held 700 ms instead.
        RecordingConfig config = config("rgb").playbackFrameRate(20).lastFrameDelay(700);
        for (int color : new int[] {Color.RED, Color.GREEN, Color.BLUE}) {
            view.setBackgroundColor(color);
            garlador.captureFrame(view, config);
        }
        List<PreviewFrame> frames = garlador.getPreviewDataForRecording("rgb").getFrames();
        List<Integer> colors = new ArrayList<Integer>();
        List<Integer> delays = new ArrayList<Integer>();
        for (PreviewFrame frame : frames) {
            colors.add(BitmapFactory.decodeFile(frame.path).getPixel(0, 0));
            delays.add(frame.delayMs);
        }
        assertEquals(Arrays.asList(Color.RED, Color.GREEN, Color.BLUE), colors);
        assertEquals(Arrays.asList(50, 50, 700), delays);

        GifImageView gif = garlador.renderPreviewOfGif("rgb");
        // The GIF view gets its first frame later, so await idles the main looper until a drawable
        // is set.
        Sdk.await(() -> gif.getDrawable() != null);
        assertEquals(Color.RED, ((BitmapDrawable) gif.getDrawable()).getBitmap().getPixel(0, 0));
        gif.start();
        assertTrue(gif.isRunning());
        // Stopped and started again within a frame's delay, one animation loop goes on.
        ShadowLooper.idleMainLooper();
        gif.stop();
        gif.start();
        ShadowLooper.idleMainLooper();
        StringBuilder queue = new StringBuilder();
        Looper.getMainLooper().dump(queue::append, "");
        // Splitting on ShowFrameTask gives one more piece than there are matches, so 2 means
        // exactly one frame task is queued after the stop and restart.
        assertEquals(2, queue.toString().split("ShowFrameTask", -1).length);
        gif.stop();
        assertFalse(gif.isRunning());
        gif.destroy();
    }

    @Test
    public void eachOverflowStrategyKeepsItsFramesOnceFull() {
        // The default strategy drops the oldest frames: capturing 0 to 4 with room for 3 leaves 2,
        // 3, 4.
        capture(config("latest").maxFrames(3), 0, 1, 2, 3, 4);
        assertEquals(Arrays.asList(2, 3, 4), indices("latest"));

        RecordingConfig timelapse = config("timelapse").maxFrames(4).overflowStrategy(OverflowStrategy.TIMELAPSE);
        capture(timelapse, 0, 1, 2, 3, 4, 5, 6);
        // When timelapse fills its 4 places it keeps every other frame: 0 to 6 gives 0, 2, 4, 6.
        assertEquals(Arrays.asList(0, 2, 4, 6), indices("timelapse"));
        capture(timelapse, 7, 8);
        // Frames 7 and 8 make it thin again, leaving 0, 4, 8.
        assertEquals(Arrays.asList(0, 4, 8), indices("timelapse"));

        RecordingConfig highlight = config("highlight").maxFrames(3).overflowStrategy(OverflowStrategy.HIGHLIGHT);
        capture(highlight, 0, 1, 2, 3, 4);
        garlador.registerScoreChange(10);
        capture(highlight, 5, 6, 7);
        // The kept frames 3, 4, 5 are the last two before the score change and the first after it;
        // frames 2, 6 and 7 are dropped.
        assertEquals(Arrays.asList(3, 4, 5), indices("highlight"));
        // The score is the sum of the changes registered while recording, here 10.
        assertEquals(10, garlador.getRecordingScore("highlight"));

        // With no strategy given, the default keeps the latest frames.
        capture(config("unset").maxFrames(3).overflowStrategy(null), 0, 1, 2, 3);
        assertEquals(Arrays.asList(1, 2, 3), indices("unset"));
    }

    @Test
    public void pausedRecordingGoesOnAndCompletedOrNewSessionStartsOver() {
        capture(config("p"), 0, 1);
        // Pausing keeps the recording open, so the next capture with the same id appends to it.
        garlador.pauseRecording();
        capture(config("p"), 2);
        assertEquals(Arrays.asList(0, 1, 2), indices("p"));
        garlador.stopRecording();
        // Stopping completes the recording, so the next capture with that id starts a new one
        // holding only frame 3.
        capture(config("p"), 3);
        assertEquals(Arrays.asList(3), indices("p"));
        view.setBackgroundColor(Color.rgb(40, 0, 0));
        // The true argument starts a new session, which discards frame 3 and begins again with
        // frame 4.
        garlador.captureFrame(view, config("p"), true);
        assertEquals(Arrays.asList(4), indices("p"));
    }

    @Test
    public void completedRecordingStaysOnDiskOnlyWhenKeptAndDeleteRemovesIt() {
        capture(config("k"), 0);
        File first = new File(garlador.getPreviewDataForRecording("k").getFrames().get(0).path);
        garlador.stopRecording();
        capture(config("k"), 1);
        // With keeping off, a completed recording's files are deleted once a new recording of that
        // id starts.
        assertFalse(first.exists());

        garlador.setKeepCompletedRecordings(true);
        File second = new File(garlador.getPreviewDataForRecording("k").getFrames().get(0).path);
        garlador.stopRecording();
        capture(config("k"), 2);
        // With keeping on, the completed frame file stays on disk, but the preview shows only the
        // new recording.
        assertTrue(second.exists());
        assertEquals(Arrays.asList(2), indices("k"));

        File third = new File(garlador.getPreviewDataForRecording("k").getFrames().get(0).path);
        garlador.deleteRecording("k");
        assertFalse(third.exists());
        // After deleteRecording the id reads as unknown: zero frames and a null preview.
        assertEquals(0, garlador.getNumberOfFrames("k"));
        assertNull(garlador.getPreviewDataForRecording("k"));
    }

    @Test
    public void lastPreviewFrameCarriesTheOverlay() {
        capture(config("overlay").lastFrameOverlay(android.R.drawable.star_big_on), 1, 2);
        List<PreviewFrame> frames = garlador.getPreviewDataForRecording("overlay").getFrames();
        // Frame files are named by their index, and the overlay copy of the last frame is written
        // as "-1".
        assertEquals("0", new File(frames.get(0).path).getName());
        File last = new File(frames.get(1).path);
        // Written beside the frames; Robolectric's legacy canvas draws no bitmaps, so pixels can't tell.
        assertEquals("-1", last.getName());
        assertEquals(frames.get(0).path, new File(last.getParentFile(), "0").getPath());
        // Width 8 shows the overlay frame keeps the frames' size.
        assertEquals(8, BitmapFactory.decodeFile(last.getPath()).getWidth());
    }

    @Test
    public void recordingIsReadBackByALaterControllerAndGoesOn() throws Exception {
        RecordingConfig config = config("saved").frameRate(25).maxFrames(3).overflowStrategy(OverflowStrategy.HIGHLIGHT);
        capture(config, 0);
        garlador.registerScoreChange(7);
        capture(config, 1);
        // The paused recording stays open, so its state on disk can be continued by another
        // controller.
        garlador.pauseRecording();

        Context context = garlador.getContext();
        // A new controller on the same context reads the saved state from disk, giving 2 frames,
        // rate 25 and score 7.
        RecordingController later = new RecordingController(context, new CaptureSession());
        assertEquals(2, later.getNumberOfFrames("saved"));
        assertEquals(25, later.getFrameRate("saved"));
        assertEquals(7, later.getRecording("saved").getScore());

        view.setBackgroundColor(Color.rgb(20, 0, 0));
        // Only the id is given, yet the saved limit of three frames applies, so frame 0 is dropped
        // once frames 2 and 3 arrive.
        later.captureFrame(view, config("saved"), false);
        later.registerScoreChange(5);
        view.setBackgroundColor(Color.rgb(30, 0, 0));
        later.captureFrame(view, config("saved"), false);
        assertEquals(Arrays.asList(1, 2, 3), indices(later.getPreviewData("saved", null)));
        // Scores add up across controllers: 7 + 5 = 12.
        assertEquals(12, later.getRecording("saved").getScore());

        // A state cut short, as when the app stopped while writing it, reads as no recording.
        File state = new File(FileUtils.getRecordingsDir(context), "recording-saved.json");
        // Cutting the file to its first 20 bytes leaves JSON that cannot be parsed.
        Files.write(state.toPath(), Arrays.copyOf(Files.readAllBytes(state.toPath()), 20));
        RecordingController cut = new RecordingController(context, new CaptureSession());
        // The cut state gives zero frames rather than an error, and capture then starts a new
        // recording.
        assertEquals(0, cut.getNumberOfFrames("saved"));
        cut.captureFrame(view, config("saved"), false);
        assertEquals(1, cut.getNumberOfFrames("saved"));
    }

    @Test
    public void unknownIdsAndRecordingsWithoutFramesGiveNoPreview() {
        assertEquals(0, garlador.getNumberOfFrames("none"));
        assertEquals(-1, garlador.getRecordingScore("none"));
        // An unknown id gives 0 frames, score -1, frame rate 10 and no preview or GIF view.
        assertEquals(10, garlador.getFrameRate("none"));
        assertNull(garlador.getPreviewDataForRecording("none"));
        assertNull(garlador.renderPreviewOfGif("none"));

        // A view never laid out has no size, so no frame is stored; the recording still has score
        // 0 but no preview.
        garlador.captureFrame(new View(RuntimeEnvironment.getApplication()), config("empty"));
        assertEquals(0, garlador.getNumberOfFrames("empty"));
        assertEquals(0, garlador.getRecordingScore("empty"));
        assertNull(garlador.getPreviewDataForRecording("empty"));
    }
}
