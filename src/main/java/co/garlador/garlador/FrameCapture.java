package co.garlador.garlador;

import android.view.View;

/**
 * How a frame is taken: from a view (VIEW) or from the game's GL surface (OPENGLES2/3), at a
 * scale of the source's size.
 */
abstract class FrameCapture {
    /** The scale of a capture made with scale 0: half size keeps frame files and GIFs small. */
    static final double DEFAULT_SCALE = 0.5;

    final double scale;

    FrameCapture(double scale) {
        this.scale = scale == 0 ? DEFAULT_SCALE : scale;
    }

    /** The frame of the view now, or null when there is none. Called on the main thread. */
    abstract FrameRecorder capture(View view, Recording recording);

    /** The app came to the foreground; a capture that holds buffers for its surface drops them. */
    void reset() {
    }
}
