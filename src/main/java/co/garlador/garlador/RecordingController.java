package co.garlador.garlador;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.google.gson.JsonParseException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Makes recordings and feeds them frames. A recording is found by its id, in memory or else in its
 * state file in the recordings directory, and is made from the default config merged with the
 * call's. startRecording's timer runs on a thread of its own and has each frame drawn on the main
 * thread. The controller's lock guards the recordings and the capture session; it is not held
 * while a frame is drawn.
 */
class RecordingController {
    /** How long a frame waits for the main thread to draw it before it is dropped. */
    private static final long DRAW_TIMEOUT_MS = 1000;

    private static volatile FrameCapture frameCapture = new ViewFrameCapture(0);

    private final Context context;
    private final CaptureSession captureSession;
    private final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor();
    private final Map<String, Recording> recordings = new HashMap<String, Recording>();
    private RecordingConfig defaultConfig = new RecordingConfig();
    private boolean keepCompletedRecordings = false;

    RecordingController(Context context, CaptureSession captureSession) {
        this.context = context;
        this.captureSession = captureSession;
    }

    static void setFrameCapture(FrameCapture capture) {
        frameCapture = capture;
    }

    static FrameCapture getFrameCapture() {
        return frameCapture;
    }

    /** Captures the view into the config's recording at its frame rate until pause or stop. */
    synchronized void startRecording(final View view, RecordingConfig config) {
        final Recording recording = open(defaultConfig.mergeWith(config), false);
        switchTo(recording);
        stopTimer();
        captureSession.view = view;
        captureSession.timer = timer.scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                try {
                    capture(view, recording, true);
                } catch (RuntimeException e) {
                    Diagnostics.log(e);
                }
            }
        }, 0, 1000000L / recording.getTargetFrameRate(), TimeUnit.MICROSECONDS);
    }

    /** Adds a frame of the view to the config's recording now; newSession starts it over. */
    void captureFrame(View view, RecordingConfig config, boolean newSession) {
        Recording recording;
        synchronized (this) {
            recording = open(defaultConfig.mergeWith(config), newSession);
            switchTo(recording);
        }
        capture(view, recording, false);
    }

    /** Stops the timer and writes the recording's state; the next start with its id goes on. */
    synchronized void pauseRecording() {
        stopTimer();
        if (captureSession.recording != null) {
            save(captureSession.recording);
        }
    }

    /** Completes the recording: a start with its id makes a new one. */
    synchronized void stopRecording() {
        stopTimer();
        Recording recording = captureSession.recording;
        if (recording == null) {
            Diagnostics.log("No recording to stop");
            return;
        }
        recording.setDateFinished(ThreadHandlers.now());
        save(recording);
        captureSession.recording = null;
    }

    /** Deletes the recording's frames and state file, completed and kept or not. */
    synchronized void deleteRecording(String id) {
        Recording recording = getRecording(id);
        if (recording == null) {
            Diagnostics.log("No recording with id %s to delete", id);
            return;
        }
        if (captureSession.recording == recording) {
            stopTimer();
            captureSession.recording = null;
        }
        recording.getOverflowStrategy().getRecording().delete();
        stateFile(id).delete();
        recordings.remove(id);
    }

    synchronized void registerScoreChange(int scoreChange) {
        if (captureSession.recording == null) {
            Diagnostics.log("No recording to register a score change with");
            return;
        }
        captureSession.recording.getOverflowStrategy().registerScoreChange(scoreChange);
    }

    synchronized void setKeepCompletedRecordings(boolean keep) {
        keepCompletedRecordings = keep;
    }

    synchronized void setDefaultRecordingConfig(RecordingConfig config) {
        defaultConfig = config == null ? new RecordingConfig() : config;
    }

    synchronized RecordingConfig getDefaultRecordingConfig() {
        return defaultConfig;
    }

    /** The recording with the id, from memory or else from its state file; null when there is none. */
    synchronized Recording getRecording(String id) {
        Recording recording = recordings.get(id);
        if (recording == null) {
            recording = load(id);
            if (recording != null) {
                recordings.put(id, recording);
            }
        }
        return recording;
    }

    synchronized int getNumberOfFrames(String id) {
        Recording recording = getRecording(id);
        return recording == null ? 0 : recording.getOverflowStrategy().getFrames().size();
    }

    /** An unknown id gets the default config's frame rate. */
    synchronized int getFrameRate(String id) {
        Recording recording = getRecording(id);
        return recording == null ? defaultConfig.getFrameRate() : recording.getFrameRate();
    }

    /**
     * The recording's frames in order, each shown 1000 / playback frame rate ms, the last one
     * lastFrameDelay ms with the last-frame overlay on it. Null for an unknown id or no frames.
     */
    synchronized PreviewData getPreviewData(String id, String sessionContext) {
        Recording recording = getRecording(id);
        if (recording == null) {
            Diagnostics.warn("No recording with id " + id);
            return null;
        }
        List<File> files = recording.getOverflowStrategy().getFrames();
        if (files.isEmpty()) {
            Diagnostics.warn("The recording has no frames");
            return null;
        }
        Diagnostics.logValue("previewSessionContext", sessionContext);
        List<PreviewFrame> frames = new ArrayList<PreviewFrame>();
        int delay = 1000 / recording.getTargetPlaybackFrameRate();
        for (File file : files.subList(0, files.size() - 1)) {
            frames.add(new PreviewFrame(file.getPath(), delay));
        }
        File last = files.get(files.size() - 1);
        if (recording.getLastFrameOverlay() != null) {
            last = recording.getLastFrameOverlay().applyLastFrameOverlay(context, last);
        }
        frames.add(new PreviewFrame(last.getPath(), recording.getLastFrameDelay()));
        return new PreviewData(frames);
    }

    boolean isEnabled() {
        return Build.VERSION.SDK_INT >= 18;
    }

    /**
     * The recording the config's id names while it is not completed; otherwise a new one made
     * from the config, which replaces the one with its id.
     */
    private Recording open(ImmutableRecordingConfig config, boolean newSession) {
        String id = config.getRecordingId();
        Recording recording = getRecording(id);
        if (recording != null && !newSession && recording.getDateFinished() == null) {
            return recording;
        }
        if (recording != null) {
            // keepCompletedRecordings: a completed recording that a new one with its id replaces
            // stays on disk (its frames, and its state file renamed with its finish time) until
            // the start's cleanup of old files; unset, it is deleted, as is any replaced recording
            // that was not completed. deleteRecording deletes in any case.
            if (keepCompletedRecordings && recording.getDateFinished() != null) {
                stateFile(id).renameTo(new File(FileUtils.getRecordingsDir(context),
                        "kept-" + recording.getDateFinished().getTime() + "-" + Uri.encode(id) + ".json"));
                recordings.remove(id);
            } else {
                deleteRecording(id);
            }
        }
        recording = config.createRecording(context);
        recordings.put(id, recording);
        return recording;
    }

    /** One recording is captured at a time: switching to another pauses the one in progress. */
    private void switchTo(Recording recording) {
        if (captureSession.recording != recording) {
            pauseRecording();
            captureSession.recording = recording;
        }
    }

    private void stopTimer() {
        if (captureSession.timer != null) {
            captureSession.timer.cancel(false);
            captureSession.timer = null;
        }
        captureSession.view = null;
    }

    /** Draws a frame of the view into the recording when its overflow strategy accepts one. */
    private void capture(View view, Recording recording, boolean timed) {
        synchronized (this) {
            BaseOverflowStrategy strategy = recording.getOverflowStrategy();
            if (!strategy.accepts(strategy.getFrameCount() >= recording.getMaxFrames())) {
                return;
            }
        }
        FrameRecorder recorder = drawOnMainThread(view, recording);
        synchronized (this) {
            // Dropped when there is none, when its timer stopped meanwhile, or when the recording
            // was deleted or replaced meanwhile.
            if (recorder == null || (timed && captureSession.view != view)
                    || recordings.get(recording.getIdentifier()) != recording) {
                return;
            }
            recording.setSize(recorder.width, recorder.height);
            recording.getOverflowStrategy().applyRecorder(recorder);
        }
    }

    private FrameRecorder drawOnMainThread(final View view, final Recording recording) {
        final FrameCapture capture = frameCapture;
        FutureTask<FrameRecorder> task = new FutureTask<FrameRecorder>(new Callable<FrameRecorder>() {
            @Override
            public FrameRecorder call() {
                return capture.capture(view, recording);
            }
        });
        if (Looper.myLooper() == Looper.getMainLooper()) {
            task.run();
        } else {
            new Handler(Looper.getMainLooper()).post(task);
        }
        try {
            return task.get(DRAW_TIMEOUT_MS, TimeUnit.MILLISECONDS);
        } catch (TimeoutException e) {
            // Not drawn in time: the frame is dropped, and its draw too if it has not begun.
            task.cancel(false);
            Diagnostics.warn("The main thread did not draw the frame in time, frame dropped");
            return null;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return null;
        } catch (ExecutionException e) {
            throw new IllegalStateException("Frame capture failed", e.getCause());
        }
    }

    private File stateFile(String id) {
        return new File(FileUtils.getRecordingsDir(context), "recording-" + Uri.encode(id) + ".json");
    }

    private void save(Recording recording) {
        try (Writer writer = new OutputStreamWriter(
                new FileOutputStream(stateFile(recording.getIdentifier())), StandardCharsets.UTF_8)) {
            ServiceLocator.get().getGson().toJson(recording, Recording.class, writer);
        } catch (IOException e) {
            Diagnostics.log(e);
        }
    }

    private Recording load(String id) {
        File file = stateFile(id);
        if (!file.exists()) {
            return null;
        }
        try (Reader reader = new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8)) {
            return ServiceLocator.get().getGson().fromJson(reader, Recording.class);
        } catch (IOException | JsonParseException e) {
            // A state that can't be read, such as one cut short while it was written, is as none.
            Diagnostics.log(e);
            return null;
        }
    }
}
