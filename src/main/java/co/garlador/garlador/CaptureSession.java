package co.garlador.garlador;

import android.view.View;

import java.util.concurrent.ScheduledFuture;

/**
 * The capture in progress, kept by RecordingController under its lock: the recording that frames,
 * score changes, pause and stop go to, and the timer of startRecording with the view it draws.
 */
class CaptureSession {
    Recording recording;
    View view;
    ScheduledFuture<?> timer;

    /** The app started or came to the foreground: the capture drops buffers of an old surface. */
    void handleLifecycleEvent() {
        RecordingController.getFrameCapture().reset();
    }
}
